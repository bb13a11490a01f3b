/*
 * Runs the robot's usher mode: it shows a main screen, greets people the human-detection sensor
 * reports, and switches to a guiding screen when tasks arrive from the MQTT broker. Startup waits
 * for the sound player's onFinish callback, which sets isRobotReady, shows the first screen and
 * publishes battery state; every broker task handler returns early until that flag is set. Battery
 * callbacks update the hidden toolbar, publish level and charging state, and flag low energy.
 * Lifecycle order matters: listeners are registered in onStart and onResume and removed in onStop
 * and onPause, and onStop may restart the whole app unless the restart flag was cleared first.
 */
package com.fenletor.gobot_cruzr.scene.usher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.kevincheng.papercupphone.PaperCupPhone
import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.ubtrobot.context.GlobalContext
import com.ubtrobot.navigation.Marker
import com.ubtrobot.power.BatteryListener
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import com.ubtrobot.sensor.SensorDevice
import com.ubtrobot.sensor.SensorEvent
import com.ubtrobot.sensor.SensorListener
import com.ubtrobot.sensor.SensorManager
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotAction
import com.fenletor.gobot_cruzr.other.WorkingMode
import com.fenletor.gobot_cruzr.scene.extension.BluetoothConnectionIcon
import com.fenletor.gobot_cruzr.scene.extension.CustomToolbar
import com.fenletor.gobot_cruzr.scene.extension.NetworkConnectionIcon
import com.fenletor.gobot_cruzr.scene.extension.PasswordDialogFragment
import com.fenletor.gobot_cruzr.scene.extension.ServerConnectionIcon
import com.fenletor.gobot_cruzr.scene.settings.SettingsActivity
import com.fenletor.gobot_cruzr.sound.SoundPlayer
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UsherActivity : AppCompatActivity(), SensorListener, BatteryListener, CustomToolbar.Listener {

    /**
     * The ids are the values navigateToFragment switches on; any other id makes it do nothing.
     */
    enum class FragmentId(val id: Int) {
        USHER_MAIN_FRAGMENT(0),
        USHER_FRAGMENT(1),
    }

    private lateinit var powerManager: PowerManager
    private lateinit var sensorManager: SensorManager

    private val robot: GlobalContext = Robot.globalContext()
    /**
     * Set once destroyScreen has run, so monitors and sound are released only once even though
     * both onPause and onDestroy call it.
     */
    private var destroyed = false

    /**
     * Taps in the current ten-second window. It goes back to zero when the delayed reset fires or
     * when the tenth tap opens the toolbar.
     */
    var clickCount = 0
    /**
     * Becomes true only in the sound player's onFinish callback. Before that, every MQTT task
     * handler ignores its event.
     */
    private var isRobotReady = false

    /**
     * Holds the pending hide callback for the toolbar. onDestroy clears it.
     */
    val toolbarHandler = Handler()
    /**
     * While true, onStop may close the task and restart the app. Opening settings and a
     * SwitchModeTask set it to false so that leaving the screen does not trigger a restart.
     */
    private var restart = true

    private lateinit var welcomeTexts: ArrayList<WelcomeText>
    val fadeDuration: Long = 500 //ms
    /**
     * 1500 * 10 gives 15000 ms, so a revealed toolbar stays up for 15 seconds.
     */
    val displayDuration: Long = 1500 * 10 //ms
    val clickCountHandler = Handler()

    /**
     * Locations are checked against marker titles without regard to case, so "Lobby" matches a
     * marker titled "lobby".
     */
    private var markerList: ArrayList<Marker> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usher)

        // Keeps the soft keyboard closed when the screen opens.
        window.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        powerManager = robot.getSystemService(PowerManager.SERVICE) as PowerManager
        sensorManager = robot.getSystemService(SensorManager.SERVICE) as SensorManager

        this.markerList = Device.markerList

        // Ten taps within ten seconds reveal the toolbar for a while
        findViewById<View>(R.id.view_usher_toolbar_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only the first tap of a window schedules the reset. For example, nine taps
                    // and then a pause of ten seconds send the count back to 0, and the next tap
                    // starts a new window.
                    if (clickCount == 0) {
                        clickCountHandler.postDelayed(Runnable {
                            clickCount = 0
                        }, 10000)
                    }

                    clickCount++
                    if (clickCount >= 10) {
                        clickCount = 0
                        // Drops the pending reset, so the next tap starts a fresh window with its
                        // own timer.
                        clickCountHandler.removeCallbacksAndMessages(null)

                        val customToolbar = findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar)
                        // The toolbar is revealed only while it is invisible, so taps during its
                        // 15 seconds on screen add no second hide callback.
                        if (customToolbar != null && customToolbar.visibility == View.INVISIBLE){
                            customToolbar.findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar).setOnClickListener(this@UsherActivity)
                            // Refreshes the battery view with publish left false, so revealing the
                            // toolbar sends nothing to the broker.
                            setBatteryStatus(powerManager.batteryProperties)
                            customToolbar.visibility = View.VISIBLE
                            val animator = customToolbar.animate()
                            animator?.let {
                                it.alpha(1.0f)
                                it.duration = fadeDuration
                                it.start()
                                it.setListener(null)
                            }
                            // Alpha is reset to 0 along with visibility, so the next reveal fades
                            // in again from transparent.
                            toolbarHandler.postDelayed({
                                customToolbar.visibility = View.INVISIBLE
                                customToolbar.alpha = 0f
                            }, displayDuration)
                        }
                    }
                }
            })

        this.welcomeTexts = ArrayList()
        // Every letter from A to Z is tried as a label key. A pair is kept when its title or
        // subtitle is non-empty: if only titleA and subtitleC exist, two entries are added, each
        // with one empty side.
        for (i in 'A'..'Z') {
            val title = DataHelper.getLabel("apps.text.usher.welcome.title$i")
            val subtitle = DataHelper.getLabel("apps.text.usher.welcome.subtitle$i")

            val titleSpeak = DataHelper.getLabel("apps.text.usher.welcome.title$i.speak")
            val subtitleSpeak = DataHelper.getLabel("apps.text.usher.welcome.subtitle$i.speak")

            if (!title.isNullOrEmpty() or !subtitle.isNullOrEmpty()) {
                val welcomeText = WelcomeText(title, subtitle, titleSpeak, subtitleSpeak)
                this.welcomeTexts.add(welcomeText)
            }
        }

        SoundPlayer.shared.startPlayer(object: SoundPlayer.SoundListener{
            // Runs once the startup sound is done. The screen chosen depends on whether a pending
            // return location was stored in DataHelper.changeUsherInit.
            override fun onFinish() {
                isRobotReady = true
                if (DataHelper.changeUsherInit == null) {
                    Logger.i("ChangeUsherInit: ${DataHelper.changeUsherInit}")
                    navigateToFragment(FragmentId.USHER_MAIN_FRAGMENT.id)
                } else {
                    returnToLocation()
                }

                // Passing true makes this first battery reading also publish the charging state
                // and level.
                setBatteryStatus(powerManager.batteryProperties, true)
            }
        })

        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).apply {
            startMonitoring()
        }

        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).apply {
            startMonitoring()
        }

        // Saves usher as the working mode and announces it on the mode topic through EventBus.
        GoBotCruzr.setPreferenceAsString(R.string.pref_working_mode_key, WorkingMode.USHER.value)

        EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage(
            MQTTManager.modeTopic,
            WorkingMode.USHER.value,
            1,
            false
        ))
    }

    override fun onStart() {
        super.onStart()

        // The server icon is refreshed here because connection events reach this activity only
        // while it is resumed, so changes made while it was in the background would be missed.
        findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(MQTTManager.shared.isConnected)
        powerManager.registerBatteryListener(this)

        // If no "human_detect" device can be obtained, the error is logged and the screen runs
        // with no greeting trigger.
        try {
            val sensor: SensorDevice = sensorManager.getDevice("human_detect")
            sensorManager.registerListener(sensor.id, this)

        } catch (exception: Exception) {
            Logger.e(exception.message.toString())
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with the unregister in onPause, so broker events are handled only while the
        // activity is in the foreground.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)

        // Releases monitors and sound as soon as finishing is known. destroyScreen() is guarded, so the
        // later call from onDestroy does nothing.
        if (isFinishing) {
            destroyScreen()
        }
    }

    override fun onStop() {
        super.onStop()

        powerManager.unregisterBatteryListener(this)
        // Mirrors the registrations made in onStart.
        sensorManager.unregisterListener(this)

        // With restart still true and the auto-restart preference on, leaving the foreground
        // closes every activity of the task and restarts the app.
        if (restart) {
            if (
                GoBotCruzr.getPreferenceAsBoolean(
                    R.string.pref_auto_restart_key,
                    R.bool.pref_auto_restart_def
                )
            ) {
                finishAffinity()
                GoBotCruzr.restart()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Does nothing if onPause already ran it while finishing.
        destroyScreen()

        // Pending hide and reset callbacks are dropped so they never touch this activity's views
        // after destruction.
        toolbarHandler.removeCallbacksAndMessages(null)
        clickCountHandler.removeCallbacksAndMessages(null)
    }

    private fun destroyScreen() {
        if (destroyed) {
            return
        }

        findViewById<NetworkConnectionIcon>(R.id.view_network_connection_icon).stopMonitoring()
        findViewById<BluetoothConnectionIcon>(R.id.view_bluetooth_connection_icon).stopMonitoring()

        SoundPlayer.shared.stop()

        destroyed = true
    }

    override fun onSensorChanged(sensorDevice: SensorDevice?, sensorEvent: SensorEvent?) {
        // Events with no values are ignored before the last value is read.
        if (sensorEvent?.values == null || sensorEvent.values!!.isEmpty()) {
            return
        }

        if (sensorDevice?.id.equals("human_detect")) {
            val key = sensorEvent?.values?.last()

            // A last value of exactly 1f triggers a greeting.
            if (key == 1f) {
                // A greeting happens only when nothing is being spoken, the main fragment is on
                // screen, its animation is not running and at least one welcome text was loaded. A
                // random text is then shown and both of its spoken lines are queued.
                if (!SoundPlayer.shared.isSpeaking) {
                    val usherMainFragment =
                        supportFragmentManager.findFragmentById(R.id.fragment_usher_view) as? UsherMainFragment
                    if (usherMainFragment != null) {
                        if (usherMainFragment.isAnimationShowing == false) {

                            if (welcomeTexts.size > 0) {
                                val text = welcomeTexts.random()

                                usherMainFragment.title = text.title
                                usherMainFragment.subTitle = text.subTitle

                                SoundPlayer.shared.speak(text.titleSpeak, 0, null)
                                SoundPlayer.shared.speak(text.subTitleSpeak, 1, null)
                            }
                        }
                    }
                }
            }
        }
    }

    //BatteryListener
    override fun onBatteryChanged(batteryData: BatteryProperties?) {
        Logger.i("onBatteryStatusChanged $batteryData")
        // Every battery change publishes state and level, unlike the toolbar reveal.
        setBatteryStatus(batteryData, true)
    }

    /**
     * EventBus calls these handlers on a background thread, so view changes and navigation are
     * posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        runOnUiThread {
            findViewById<ServerConnectionIcon>(R.id.view_server_connection_icon).connection(event.isConnected)
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.UsherHaveBeenUpdated) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // The response is stored first because runUsher reads it back from DataHelper. A null
            // response is only logged.
            DataHelper.usherLocationResponse = event.usherLocationResponse

            if (DataHelper.usherLocationResponse != null) {
                runUsher()
            } else {
                Logger.e("Event Response: " + event.usherLocationResponse)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.SwitchModeTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // Only clears the restart flag, so when this activity stops for the mode switch,
            // onStop does not restart the app.
            val weakReference = WeakReference<UsherActivity>(this)
            weakReference.get()?.let {
                it.restart = false
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.ChargeTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // Without a stored charge location, the task is answered on the message topic instead
            // of navigating.
            if (DataHelper.chargeLocation != null) {
                navigateToFragment(
                    FragmentId.USHER_FRAGMENT.id,
                    Step.RETURN.value,
                    DataHelper.chargeLocation,
                    MQTTManager.RobotState.HOMING
                )
            } else {
                Logger.i("No Charge Location")
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.messageTopic,
                    "No Charge Location"
                )
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.WakeUpTask) {
        if (!isRobotReady) {
            return
        }

        runOnUiThread {
            // Only the first READY action counts. Its location must match a known marker before
            // the guiding screen opens.
            val action = event.actionResponse.actions.firstOrNull {
                it.action == RobotAction.READY.value
            }

            if (action != null) {
                val marker = markerList.firstOrNull {
                    it.title.toLowerCase() == action.location.toLowerCase()
                }

                if (marker == null) {
                    Logger.i("No ${action.location} Location")
                    MQTTManager.shared.publishMessageToBroker(
                        MQTTManager.messageTopic,
                        "No ${action.location} Location"
                    )
                } else {
                    // Current speech is stopped before the guiding screen takes over.
                    SoundPlayer.shared.stop()
                    navigateToFragment(
                        FragmentId.USHER_FRAGMENT.id,
                        Step.RETURN.value,
                        action.location,
                        MQTTManager.RobotState.INITIALING
                    )
                }
            } else {
                Logger.i("No Ready Location")
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.messageTopic,
                    "No Ready Location"
                )
            }
        }
    }

    private fun runUsher() {
        // Every action's location must match a marker; the first unknown one is reported and
        // nothing is started. For example, with actions Lobby and Hall and only a lobby marker,
        // "No Hall Location" is sent. Navigation happens only after the last action passes, so an
        // empty action list starts nothing.
        val usherLocation = DataHelper.usherLocationResponse!!
        for ((index, action) in usherLocation.actions.withIndex()) {
            val marker = markerList.firstOrNull {
                it.title.toLowerCase() == action.location.toLowerCase()
            }

            if (marker == null) {
                Logger.i("No ${action.location} Location")
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.messageTopic,
                    "No ${action.location} Location"
                )

                return
            }

            if (usherLocation.actions.lastIndex == index) {
                navigateToFragment(FragmentId.USHER_FRAGMENT.id, Step.START.value)
            }
        }
    }

    private fun returnToLocation() {
        // Called only from onFinish after changeUsherInit was seen to be non-null, and its
        // returnToLocation is also expected to be set. An unknown location clears changeUsherInit;
        // a known one leaves it set.
        val changeUsherInit = DataHelper.changeUsherInit!!
        val marker = markerList.firstOrNull {
            it.title.toLowerCase() == changeUsherInit.returnToLocation!!.toLowerCase()
        }

        if (marker == null) {
            Logger.i("No ${changeUsherInit.returnToLocation} Location")
            MQTTManager.shared.publishMessageToBroker(
                MQTTManager.messageTopic,
                "No ${changeUsherInit.returnToLocation} Location"
            )
            DataHelper.changeUsherInit = null
        } else {
            navigateToFragment(
                FragmentId.USHER_FRAGMENT.id,
                Step.RETURN.value,
                changeUsherInit.returnToLocation,
                MQTTManager.RobotState.INITIALING
            )
        }
    }

    /**
     * Builds the fragment for the id and replaces the content of fragment_usher_view. For
     * USHER_FRAGMENT, the newInstance overload is chosen by the arguments given: step, location
     * and state; step and location; or step only. With no step, a plain UsherFragment is used,
     * even when a location is passed.
     */
    fun navigateToFragment(
        fragmentId: Int,
        step: Int? = null,
        location: String? = null,
        robotState: MQTTManager.RobotState? = null
    ) {
        var destinationFragment: Fragment? = null

        when (fragmentId) {
            FragmentId.USHER_MAIN_FRAGMENT.id -> {
                destinationFragment = UsherMainFragment()
            }

            FragmentId.USHER_FRAGMENT.id -> {
                if (step != null) {
                    if (location != null) {
                        if (robotState != null) {
                            destinationFragment = UsherFragment.newInstance(step, location, robotState)
                        }

                        if (destinationFragment == null) {
                            destinationFragment = UsherFragment.newInstance(step, location)
                        }

                        if (destinationFragment == null) {
                            destinationFragment = UsherFragment.newInstance(step)
                        }
                    } else {
                        destinationFragment = UsherFragment.newInstance(step)
                    }
                }

                if (destinationFragment == null) {
                    destinationFragment = UsherFragment()
                }
            }

            else -> {
                destinationFragment = null
            }
        }

        if (destinationFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_usher_view, destinationFragment)
            transaction.commit()
        }
    }

    // -------- Custom Toolbar Start --------
    override fun onClickSetting() {
        // The weak reference lets the callback act only if this activity still exists. After the
        // password is accepted, restart is cleared before finishing so that onStop opens settings
        // without restarting the app.
        val weakReference = WeakReference<UsherActivity>(this)
        val passwordDialogFragment =
            PasswordDialogFragment.newInstance(null) {
                weakReference.get()?.let {
                    it.restart = false
                    it.startActivity(Intent(it, SettingsActivity::class.java))
                    it.finish()
                }
            }
        passwordDialogFragment.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }
    // -------- Custom Toolbar End --------

    private fun setBatteryStatus(batteryData: BatteryProperties?, publish: Boolean = false) {
        // Without battery data, the toolbar only hides its battery indicator and nothing is
        // recorded or published.
        if (batteryData == null) {
            findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar).hiddenBattery()
        } else {
            // The robot counts as charging when either the charging station or the AC charger is
            // online.
            val isCharging = batteryData.isChargingStationOnline || batteryData.isChargerAcOnline
            findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar).setBatteryInfo(
                batteryData.level,
                isCharging
            )
            Device.currentBattery = batteryData.level

            // Only the startup callback and battery changes pass publish as true. CHARGING is
            // published only when the robot is charging; the level is published either way.
            if (publish) {
                if (isCharging) {
                    Device.isCharging = true
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CHARGING)
                } else {
                    Device.isCharging = false
                }

                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.batteryTopic,
                    batteryData.level.toString()
                )
            }

            // Levels strictly below Device.lowEnergy set the flag. With a threshold of 20, level
            // 19 is low and level 20 is not.
            if (batteryData.level < Device.lowEnergy) {
                Device.isLowEnergy = true
                goToCharge(isCharging)
            } else {
                Device.isLowEnergy = false
            }
        }
    }

    fun goToCharge(isCharging: Boolean) {
        // Only sends a reminder, and only while the main fragment is showing, the robot is not
        // charging and Device.isTrip is false. Because setBatteryStatus calls this on every low
        // reading, the reminder repeats with each battery update.
        val usherMainFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_usher_view) as? UsherMainFragment

        if (usherMainFragment != null) {
            if (!isCharging && !Device.isTrip) {
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.messageReminderTopic,
                    "The robot is low energy."
                )
            }
        }
    }
}
