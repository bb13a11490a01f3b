package com.fenletor.gobot_cruzr

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.scene.usher.UsherActivity
import com.fenletor.gobot_cruzr.sound.SoundPlayer
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.ubtrobot.navigation.NavMap
import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import com.fenletor.webservice.RestaurantWebService
import org.junit.After
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowTextToSpeech
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What every test starts from: the app's process state cleared, this device registered as
 * DEVICE_ID with its permissions granted, as Android and the restaurant would have it.
 */
abstract class AppTest {
    companion object {
        const val DEVICE_ID = "cruzr-0001"
        val SAMPLE = File("stubs/webservice-sample")
    }

    lateinit var app: GoBotCruzr
    var web: RestaurantWebService? = null
    val published = Published()
    private val controllers = mutableListOf<ActivityController<*>>()

    /** What the app publishes to the broker, as the MQTT library takes it from EventBus. */
    class Published {
        val messages = CopyOnWriteArrayList<Pair<String, String>>()

        @Subscribe
        fun onPublish(event: PaperCupPhone.Event.Topic.PublishMessage) {
            messages += event.topic to event.message
        }

        fun on(topic: String) = messages.filter { it.first == "dt/cruzr/$DEVICE_ID/$topic" }.map { it.second }
    }

    @Before
    fun setUpApp() {
        app = RuntimeEnvironment.getApplication() as GoBotCruzr
        PaperCupPhoneAdapter.disconnect(app) // no MQTT link left from an earlier test
        // Robolectric keeps static state from test to test; a new process reads this app's
        // preferences afresh.
        GoBotCruzr::class.java.getDeclaredField("sharedPreferences\$delegate").apply { isAccessible = true }.get(null).let {
            it.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(it, PreferenceManager.getDefaultSharedPreferences(app))
        }
        shadowOf(app).grantPermissions(*GoBotCruzr.requiredPermissions)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // One external storage, as on a device: the public folders lie in it.
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        DataHelper.modes = ArrayList()
        DataHelper.appLabels = ArrayList()
        DataHelper.bluetoothDeviceButtons = ArrayList()
        DataHelper.usherLocationResponse = null
        DataHelper.changeUsherInit = null
        DataHelper.chargeLocation = null
        Device.isTrip = false
        Device.isOverHeat = false
        Device.isCharging = false
        Device.isLowEnergy = false
        Device.currentLocale = null
        Device.currentBattery = 0
        Device.currentRobotState = MQTTManager.RobotState.INITIALING
        Device.isBluetoothConnected = false
        SoundPlayer.shared.destroy()
        (Robot.globalContext().getSystemService(PowerManager.SERVICE) as PowerManager).batteryProperties = BatteryProperties(100)
        (Robot.globalContext().getSystemService(NavigationManager.SERVICE) as NavigationManager).apply {
            navMap = NavMap()
            durationMillis = 1000
            navigations.clear()
        }
        EventBus.getDefault().register(published)
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        EventBus.getDefault().unregister(published)
        Logger.clearLogAdapters()
        web?.stop()
    }

    fun <T : Activity> launch(type: Class<T>): T =
        Robolectric.buildActivity(type).also { controllers += it }.setup().get()

    /** Finishes the activity and runs it to its end, as Android does when a user leaves it. */
    fun leave(activity: Activity) {
        activity.finish()
        controllers.single { it.get() === activity }.pause().stop().destroy()
    }

    /** The Usher screen, once its speech engine is ready. */
    fun launchUsher(): UsherActivity {
        val activity = launch(UsherActivity::class.java)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Hands the app an MQTT message, as the MQTT library does when the broker delivers one. */
    fun receive(command: String, message: String) {
        EventBus.getDefault().post(PaperCupPhone.Event.IncomingMessage("cmd/cruzr/$DEVICE_ID/$command", message))
    }

    /** A copy of the sample web-service folder whose device JSON the edit changes. */
    fun editedSample(edit: (JsonObject) -> Unit): File {
        val folder = Files.createTempDirectory("webservice").toFile()
        SAMPLE.copyRecursively(folder)
        val file = File(folder, "api/devices/$DEVICE_ID.json")
        file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(edit).toString())
        return folder
    }

    fun startWebService(folder: File = SAMPLE): RestaurantWebService =
        RestaurantWebService(0, folder).start().also {
            web = it
            GoBotCruzr.setPreferenceAsString(R.string.pref_webServiceUrl_key, "http://127.0.0.1:${it.port}/")
        }

    /** The status the code last ran into System.exit with, inside exitGuarded; null if none. */
    @Volatile
    var exited: Int? = null

    /** Runs the block with System.exit kept from ending the test's process. */
    fun exitGuarded(block: () -> Unit) {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(code: Int) {
                exited = code
                throw SecurityException("exit $code")
            }
        })
        try {
            block()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
    }

    /** Runs the main looper, its clock following the wall clock, until the condition holds. */
    fun idleUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out " + published.messages }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
