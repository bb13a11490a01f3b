/*
 * Exercises the usher screen opened through launchUsher: the welcome title and speech, the eye
 * animation that follows, the greeting set off by the human-detect sensor, battery reporting over
 * MQTT, and the status icons for server, Wi-Fi and Bluetooth. Before each test, labels are set in
 * DataHelper and the battery reads 80, so text, speech and battery output are fixed. Time is
 * advanced on the main looper with idleFor to reach the screen's delayed steps. Spoken text is
 * read from the last TextToSpeech instance.
 */
package com.fenletor.gobot_cruzr.scene.usher

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.AppLabel
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.kevincheng.papercupphone.PaperCupPhone
import com.ubtrobot.Robot
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import com.ubtrobot.sensor.SensorManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UsherMainTest : AppTest() {

    /**
     * The robot power service; assigning batteryProperties in a test is what the app sees as a
     * battery change.
     */
    private val power = Robot.globalContext().getSystemService(PowerManager.SERVICE) as PowerManager

    @Before
    fun labels() {
        // Keys ending in .speak are the spoken versions of the shown title and subtitle.
        DataHelper.appLabels = arrayListOf(
            AppLabel("Welcome", "apps.text.usher.welcome.titleA"),
            AppLabel("Table for you?", "apps.text.usher.welcome.subtitleA"),
            AppLabel("Welcome to our restaurant", "apps.text.usher.welcome.titleA.speak"),
            AppLabel("Let me show you to your table", "apps.text.usher.welcome.subtitleA.speak"))
        power.batteryProperties = BatteryProperties(80)
    }

    /**
     * Reads only the latest TextToSpeech instance, so speech from an earlier instance would not be
     * seen.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun leavingAtOnceShowsAndSaysNothingMore() {
        // Leaving right after launch must stop the pending welcome, so nothing has been spoken a
        // second later.
        leave(launchUsher())
        idleFor(1000)
        assertEquals(emptyList<String>(), spoken())
    }

    @Test
    fun welcomeIsShownAndSpokenThenTheEyesPlayAndAGuestIsGreeted() {
        val usher = launchUsher()
        val fragment = usher.supportFragmentManager.findFragmentById(R.id.fragment_usher_view) as UsherMainFragment
        val eyes = fragment.requireView().findViewById<VideoView>(R.id.videoView_usher_main_eye_emotion)
        // After one second the title is shown and both speak labels have been said in order, while
        // the eyes are still hidden.
        idleFor(1000)
        assertEquals("Welcome", fragment.requireView().findViewById<TextView>(R.id.textView_usher_title).text)
        assertEquals(listOf("Welcome to our restaurant", "Let me show you to your table"), spoken())
        assertEquals(View.INVISIBLE, eyes.visibility)

        // Five seconds after launch the eye video is visible and plays the general face animation
        // from raw resources.
        idleFor(4000)
        assertEquals(View.VISIBLE, eyes.visibility)
        assertTrue(shadowOf(eyes).videoURIString.endsWith("/raw/" + R.raw.general_animation_face))

        (Robot.globalContext().getSystemService(SensorManager.SERVICE) as SensorManager).setReading("human_detect", 1f)
        assertEquals(4, spoken().size)

        // Ending the eye video by hand brings in the description panel a second later.
        shadowOf(eyes).onCompletionListener.onCompletion(MediaPlayer())
        idleFor(1000)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.viewGroup_usher_main_description).visibility)
    }

    @Test
    fun batteryChangesArePublishedAndBelowFivePercentARemindingMessage() {
        launchUsher()
        // At 5% on the AC charger, battery publishes 5 and state publishes the CHARGING value.
        power.batteryProperties = BatteryProperties(5, isChargerAcOnline = true)
        assertEquals("5", published.on("battery").last())
        assertEquals(MQTTManager.RobotState.CHARGING.value, published.on("state").last())

        // At 4% while charging, no non-empty reminder may be published.
        power.batteryProperties = BatteryProperties(4, isChargerAcOnline = true)
        assertTrue(published.on("messageReminder").none { it.isNotEmpty() })

        // At 4% without a charger, the low-energy reminder is published.
        power.batteryProperties = BatteryProperties(4)
        assertEquals("The robot is low energy.", published.on("messageReminder").last())
    }

    @Test
    fun statusIconsFollowTheServerWifiAndBluetoothLinks() {
        val usher = launchUsher()
        fun icon(id: Int) = shadowOf(usher.findViewById<ImageView>(id).drawable).createdFromResId

        // A disconnected event switches the server icon to unavailable, and a connected event
        // switches it back.
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
        idleUntil { icon(R.id.imageView_server_connection_status) == R.drawable.ico_server_unavailable }
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(true))
        idleUntil { icon(R.id.imageView_server_connection_status) == R.drawable.ico_server }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With Wi-Fi transport and an RSSI of -50, an RSSI_CHANGED broadcast must set the wifi_4
        // icon.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-50) })
        usher.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ico_wifi_4, icon(R.id.imageView_network_connection_status))
        // Capabilities with no transport hide the network icon once a connectivity broadcast
        // arrives.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        usher.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, usher.findViewById<View>(R.id.imageView_network_connection_status).visibility)

        // The Bluetooth icon shows unavailable until an ACL-connected broadcast arrives.
        assertEquals(R.drawable.ico_bluetooth_unavailable, icon(R.id.imageView_bluetooth_connection_status))
        usher.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ico_bluetooth, icon(R.id.imageView_bluetooth_connection_status))
    }
}
