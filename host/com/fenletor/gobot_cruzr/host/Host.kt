/*
 * Drives the app through a single JUnit test so that one command-line process can act as user,
 * Android and robot at once. main hands its two arguments to the test through system properties,
 * runs the test with JUnitCore and sets the exit status from the result. The test first prepares
 * permissions, Android id, storage, a bonded box and Wi-Fi. It then loops: each pass applies at
 * most one stdin command, advances the main looper by the wall time that passed, and then syncs
 * the robot file, launches what was started, serves the box link, completes speech and videos, and
 * prints what changed. The loop ends when no activity is left, when input ends, or when the app
 * asks for a reboot.
 */
package com.fenletor.gobot_cruzr.host

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.scene.splash.SplashActivity
import com.google.gson.Gson
import com.ubtrobot.Robot
import com.ubtrobot.navigation.GroundOverlay
import com.ubtrobot.navigation.Marker
import com.ubtrobot.navigation.NavMap
import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.navigation.Point
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import com.ubtrobot.sensor.SensorManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess

/**
 * Runs the app in its host here, Robolectric, doing what Android and the robot would: it starts
 * the app from its manifest, launches what the app starts, lets time pass, finishes speech and
 * videos, and takes the robot's state from a JSON file. Standard input is the touch screen:
 * `tap <text or view id name>`, `type <text>`, `back`, `shot <file.png>`, and the power box:
 * `box <report>`, `box close`. It prints what the app says, where it sends the robot, and what
 * it sends the box.
 * Usage: Host <android id> <robot state JSON file>
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    companion object {
        /**
         * Wall-clock time a video must stay shown and started before finishSpeechAndVideos
         * prepares and completes it; a video first seen at 10000 completes on the first pass at or
         * after 13000.
         */
        private const val VIDEO_MILLIS = 3000L
        /**
         * The same UUID that SerialSocket uses to create its socket.
         */
        private val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        @JvmStatic
        fun main(args: Array<String>) {
            // JUnit builds its own Host instance for the test, so the arguments reach it through
            // system properties, which run() and the robotFile initializer read back.
            System.setProperty("host.androidId", args[0])
            System.setProperty("host.robot", args[1])
            // RobolectricTestRunner loads the app with the Config qualifiers declared on the
            // class.
            val result = JUnitCore.runClasses(Host::class.java)
            // Each failure is printed with its stack trace before the process exits.
            result.failures.forEach { println(it.trace) }
            // The status is 0 only if the test passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /** The robot's state as the JSON file gives it. */
    class RobotState(
        val markers: List<MarkerState> = emptyList(), val scale: Float = 0f, val originX: Float = 0f,
        val originY: Float = 0f, val battery: Int = 100, val charging: Boolean = false, val humanDetect: Float = 0f
    )

    /**
     * Each entry becomes a NavMap Marker in readRobot.
     */
    class MarkerState(val title: String, val x: Float, val y: Float, val rotation: Float = 0f)

    /**
     * The application Robolectric created for this run.
     */
    private val app = RuntimeEnvironment.getApplication() as GoBotCruzr
    /**
     * Activities in launch order. The last one that is not finishing is the top screen, and
     * launchStarted alone removes entries, once they finish.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Controllers that are already paused and stopped, so that neither a new launch nor the
     * destroy step stops one twice.
     */
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    /**
     * One controller per service class.
     */
    private val services = mutableMapOf<Class<out Service>, ServiceController<out Service>>()
    /**
     * The start id passed to each onStartCommand, counting up from 1.
     */
    private var serviceStarts = 0
    /**
     * Lines from stdin. The reader queues an empty string at end of input, so a blank line typed
     * by the user also ends the run.
     */
    private val input = LinkedBlockingQueue<String>()
    /**
     * For each video seen playing, its URI and the wall time it was first seen, or -1 once it has
     * been completed, so that it is not completed again while it stays shown.
     */
    private val videos = mutableMapOf<VideoView, Pair<String, Long>>()
    /**
     * Throws at construction if the property is unset, which happens when the test is run without
     * main.
     */
    private val robotFile = File(System.getProperty("host.robot")!!)
    /**
     * Starts at 0, and lastModified also returns 0 for a missing file, so a missing file is never
     * read.
     */
    private var robotModified = 0L
    /**
     * The last state applied. readRobot compares against it so that battery and sensor are set
     * only when they change.
     */
    private var robot: RobotState? = null
    /**
     * The speech engine the host has initialised, and how many of its spoken texts have been
     * printed so far.
     */
    private var speech: TextToSpeech? = null
    private var spoken = 0
    /**
     * How many of the NavigationManager's navigations have been printed so far.
     */
    private var navigated = 0
    /**
     * readRobot sets the map on it, and printRobot reads the navigations the app asked for.
     */
    private val navigation = Robot.globalContext().getSystemService(NavigationManager.SERVICE) as NavigationManager
    /**
     * Set in run() before the loop first calls playBox.
     */
    private lateinit var box: BluetoothDevice
    /**
     * The socket the app connected, or null while no link is open.
     */
    private var boxLink: BluetoothSocket? = null
    /**
     * The last screen line printed; an unchanged screen is not printed again.
     */
    private var screen = ""

    @Test
    fun run() {
        // Grants permissions up front so the app runs as if the user had already granted them.
        shadowOf(app).grantPermissions(*GoBotCruzr.requiredPermissions, Manifest.permission.BLUETOOTH_CONNECT)
        // The Android id comes from the first command-line argument.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("host.androidId"))
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        // The address is arbitrary. The name matches the app's default preference for the box, and
        // the device is listed as bonded so the app can find it by that name.
        box = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(box).setName(app.getString(R.string.pref_bluetooth_device_def))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(box))
        // Wi-Fi and the robot state are set up before the splash screen starts, so its first
        // checks see them.
        connectWifi()
        readRobot()
        // stdin is read on its own thread because reading blocks while the loop must keep time
        // moving. The daemon flag keeps this thread from holding the JVM open.
        Thread({
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("")
        }, "touch-screen").apply { isDaemon = true }.start()

        // setup() takes the activity through create, start and resume.
        activities += Robolectric.buildActivity(SplashActivity::class.java).setup()
        var last = System.currentTimeMillis()
        while (activities.isNotEmpty()) {
            // poll returns null at once when no line is waiting, so a pass without input still
            // runs.
            val line = input.poll()
            if (line == "") break
            line?.let { touch(it.trim()) }
            val now = System.currentTimeMillis()
            // Moves the looper's clock forward by the real time since the last pass, so the app's
            // delays run at wall-clock speed. A pass lasts at least the 50 ms sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // The steps run after idling, so activities, services and dialogs that appeared in
            // this pass are handled before the screen is printed.
            readRobot()
            launchStarted()
            playBox()
            finishSpeechAndVideos()
            printScreen()
            // A reboot request ends the run.
            if (printRobot()) break
            Thread.sleep(50)
        }
    }

    private fun readRobot() {
        // Skips the parse while the file is unchanged.
        if (robotFile.lastModified() == robotModified) return
        robotModified = robotFile.lastModified()
        val state = Gson().fromJson(robotFile.readText(), RobotState::class.java)
        // The map is rebuilt on every change. Its ground overlay carries the origin.
        navigation.navMap = NavMap(state.markers.map { Marker(it.title, Point(it.x, it.y), it.rotation) }, state.scale,
            listOf(GroundOverlay(Point(state.originX, state.originY))))
        // On the first read robot is null, so the comparison fails and the battery is always set
        // once.
        if (state.battery != robot?.battery || state.charging != robot?.charging) {
            (Robot.globalContext().getSystemService(PowerManager.SERVICE) as PowerManager).batteryProperties =
                BatteryProperties(state.battery, isChargerAcOnline = state.charging)
        }
        // The sensor starts from 0, so a humanDetect of 0 in the first file sets nothing.
        if (state.humanDetect != (robot?.humanDetect ?: 0f)) {
            (Robot.globalContext().getSystemService(SensorManager.SERVICE) as SensorManager).setReading("human_detect", state.humanDetect)
        }
        // Stored only after the managers are updated, so the comparisons above see the previous
        // state.
        robot = state
    }

    /** Launches, in turn, what the app started, and ends the activities that finished. */
    private fun launchStarted() {
        // Drains every activity start queued since the last pass, oldest first.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // An intent without a component class, such as an implicit view intent, is printed and
            // not launched.
            val type = intent.component?.className?.let { Class.forName(it).asSubclass(Activity::class.java) }
            if (type == null) {
                println("[host] ${intent.action} ${intent.data} ${intent.type ?: ""}")
                continue
            }
            // Before a new activity opens, every live activity not yet stopped is paused and
            // stopped, as when one activity covers another. stopped.add both checks and records
            // this.
            activities.filter { !it.get().isFinishing && stopped.add(it) }.forEach { it.pause().stop() }
            activities += Robolectric.buildActivity(type, intent).setup()
        }
        // One instance a service: a second start reaches the running one.
        while (true) {
            // Each call to nextStartedService removes the intent it returns from the queue.
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // The service is created on its first start only; every start, including the first,
            // then delivers its intent through onStartCommand.
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++serviceStarts)
        }
        // A finished activity is destroyed if it is not already, after a stop if it was never
        // stopped, and is then removed from both collections.
        activities.filter { it.get().isFinishing }.forEach {
            if (!it.get().isDestroyed) {
                if (stopped.add(it)) it.pause().stop()
                it.destroy()
            }
            activities -= it
            stopped -= it
        }
    }

    /** The device's Wi-Fi network, connected, announced with sticky broadcasts as Android does. */
    private fun connectWifi() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network Wi-Fi transport, so capability checks see Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // A fixed signal strength of -50.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-50) })
        // Sticky broadcasts also reach receivers that register later.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.sendStickyBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }

    /**
     * The power box at the other end of the app's serial link: prints what the app sent it, and
     * tells of the link opening and closing as Android does. Robolectric hands every connect the
     * same socket until it is reset; once a link is open, the next connect gets a new one.
     */
    private fun playBox() {
        // Asked for every pass. Until reset, this returns the socket the app's own connect got.
        val socket = box.createRfcommSocketToServiceRecord(SERIAL_PORT)
        // A connected socket here means the app opened a link since the last reset. Resetting
        // makes the app's next connect get a fresh socket, so this one stays in boxLink and is not
        // reported twice.
        if (socket.isConnected) {
            boxLink = socket
            ShadowBluetoothDevice.reset()
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, box))
        }
        val link = boxLink ?: return
        // Holds the bytes the app wrote to the box.
        val sent = shadowOf(link).outputStreamSink
        if (sent.available() > 0) {
            // Reads all bytes pending now and prints one line per CR- or LF-separated piece,
            // skipping empty pieces; "A\r\nB\r\n" prints [box] A and [box] B.
            String(ByteArray(sent.available()).also { sent.read(it) }).split('\r', '\n').filter { it.isNotEmpty() }.forEach { println("[box] $it") }
        }
        // Once the app closes the socket, the link is dropped and the disconnect is broadcast.
        if (!link.isConnected) {
            boxLink = null
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, box))
        }
    }

    /** Prints what the robot was asked to say and where to go; true when it was asked to reboot. */
    private fun printRobot(): Boolean {
        // Only texts added since the last pass are printed.
        speech?.let { tts ->
            shadowOf(tts).spokenTextList.drop(spoken).forEach {
                // The pitch is read from the engine's private params and divided by 100; a stored
                // 150 prints 1.5.
                val pitch = ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("pitch") / 100f
                println("[speech] ${shadowOf(tts).currentLanguage} pitch $pitch: $it")
            }
            spoken = shadowOf(tts).spokenTextList.size
        }
        // Prints only the navigations added since the last pass.
        navigation.navigations.drop(navigated).forEach { option ->
            println("[robot] go to x ${option.destination.position.x}, y ${option.destination.position.y} at speed ${option.maxSpeed}")
        }
        navigated = navigation.navigations.size
        // Any reboot since the start counts.
        val rebooted = shadowOf(app.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).timesRebooted > 0
        if (rebooted) println("[robot] reboot")
        return rebooted
    }

    private fun finishSpeechAndVideos() {
        // The first pass that sees a new engine adopts it, restarts its count and calls onInit
        // with SUCCESS, as a ready engine would.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== speech }?.let {
            speech = it
            spoken = 0
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        val now = System.currentTimeMillis()
        // Only videos in the top window are checked.
        views(topWindow()).filterIsInstance<VideoView>().forEach { video ->
            val uri = shadowOf(video).videoURIString ?: return@forEach
            val playing = video.isShown && shadowOf(video).currentVideoState == ShadowVideoView.START
            val started = videos[video]
            // A video that stops or is hidden is forgotten, so playing it again restarts its
            // timer.
            if (!playing) {
                videos.remove(video)
            } else if (started?.first != uri) {
                videos[video] = uri to now
            } else if (started.second in 0..now - VIDEO_MILLIS) {
                // A fresh player is handed to the listeners. If onPrepared makes it loop, no
                // completion is sent, as with a looping video.
                val player = MediaPlayer()
                shadowOf(video).onPreparedListener?.onPrepared(player)
                videos[video] = uri to -1L
                if (!player.isLooping) shadowOf(video).onCompletionListener?.onCompletion(player)
            }
        }
    }

    /**
     * The most recently shown dialog that is still showing.
     */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun topActivity(): Activity? = activities.lastOrNull { !it.get().isFinishing }?.get()

    /**
     * A showing dialog covers the top activity.
     */
    private fun topWindow(): View? = topDialog()?.window?.decorView ?: topActivity()?.window?.decorView

    /**
     * Depth-first, each parent before its children, so the first match in a search is the
     * outermost view.
     */
    private fun views(root: View?): List<View> = when (root) {
        null -> emptyList()
        is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root)
    }

    private fun printScreen() {
        val top = topDialog() ?: topActivity() ?: return
        // Visible non-blank texts in tree order, with line breaks flattened so the screen prints
        // on one line.
        val texts = views(topWindow()).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .joinToString(" | ") { (it as TextView).text.toString().replace("\n", " ") }
        val line = "${top.javaClass.simpleName}: $texts"
        if (line != screen) println(line)
        screen = line
    }

    /**
     * The command is split at the first space: "tap Start now" gives the word tap and the argument
     * "Start now". A command with no space gets an empty argument.
     */
    private fun touch(command: String) {
        val word = command.substringBefore(' ')
        val argument = command.substringAfter(' ', "")
        when (word) {
            "tap" -> {
                // getIdentifier returns 0 for an unknown name, and then only a text match can find
                // a view.
                val id = app.resources.getIdentifier(argument, "id", app.packageName)
                val target = views(topWindow()).firstOrNull {
                    // The first shown view whose id matches or whose text equals the argument,
                    // ignoring case.
                    it.isShown && ((id != 0 && it.id == id) || (it as? TextView)?.text?.toString().equals(argument, true))
                }
                var view = target
                // Walks up to the nearest clickable ancestor, or to a child of an AdapterView,
                // since list items get taps through the list.
                while (view != null && !view.isClickable && view.parent !is AdapterView<*>) view = view.parent as? View
                val list = view?.parent as? AdapterView<*>
                // A list item is tapped through the list with its position and id, as a real tap
                // on the item would be.
                if (view != null && list != null) {
                    val position = list.getPositionForView(view)
                    list.performItemClick(view, position, list.getItemIdAtPosition(position))
                } else {
                    (view ?: target)?.performClick() ?: println("[host] nothing to tap: $argument")
                }
            }
            "type" -> {
                // The focused field if it is an EditText, otherwise the first EditText in the
                // window.
                val field = topWindow()?.findFocus() as? EditText ?: views(topWindow()).filterIsInstance<EditText>().firstOrNull()
                field?.setText(argument) ?: println("[host] no field to type in")
            }
            "back" -> topDialog()?.cancel() ?: topActivity()?.let {
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "box" -> boxLink?.let { link ->
                try {
                    // Closing the feeder ends the app's input stream, so its read sees the link
                    // close. A report is sent with CR LF, as the app's reader splits lines on
                    // those.
                    if (argument == "close") shadowOf(link).inputStreamFeeder.close()
                    else shadowOf(link).inputStreamFeeder.apply { write("$argument\r\n".toByteArray()); flush() }
                } catch (e: java.io.IOException) {
                    // Write or close failures are printed, and the run goes on.
                    println("[host] box: ${e.message}")
                }
            } ?: println("[host] no box link")
            "shot" -> topWindow()?.let { root ->
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[host] saved $argument")
            }
            else -> println("[host] unknown command: $command")
        }
    }
}
