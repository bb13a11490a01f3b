/*
 * Follows splash start-up to its "Mode:" status in two setups. Online, with a web service and a
 * navigation map holding two markers, it loads modes and labels, downloads videos and robot faces,
 * passes the location upload step, starts BluetoothService and UsherActivity, and connects
 * MQTTManager. Offline in walker mode, it skips the network steps, still starts BluetoothService
 * and starts no activity.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.widget.TextView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.scene.usher.UsherActivity
import com.fenletor.gobot_cruzr.service.BluetoothService
import com.ubtrobot.Robot
import com.ubtrobot.navigation.Marker
import com.ubtrobot.navigation.NavMap
import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.navigation.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartUpTest : AppTest() {

    /**
     * Records every status text seen while waiting, so tests can check which steps were passed and
     * not only the final one.
     */
    private fun startUp(): Pair<SplashActivity, Set<String>> {
        val activity = launch(SplashActivity::class.java)
        val status = activity.findViewById<TextView>(R.id.textView_loading_status)
        val texts = mutableSetOf<String>()
        // The text is added each time the condition is checked. A step whose text is replaced
        // before a check runs would not be recorded.
        idleUntil { texts += status.text.toString(); status.text.startsWith("Mode:") }
        return activity to texts
    }

    @Test
    fun registeredDeviceStartsUpAndOpensTheUsherScreen() {
        startWebService()
        (Robot.globalContext().getSystemService(NavigationManager.SERVICE) as NavigationManager).navMap =
            NavMap(listOf(Marker("Reception", Point(1f, 2f)), Marker("Table 5", Point(3f, 4f))), 0.05f)

        val (activity, texts) = startUp()

        assertEquals(null, activity.error)
        assertTrue(texts.contains(app.getString(R.string.initialization_progress_uploadLocations)))
        assertEquals("usher", DataHelper.modes[0].value)
        assertEquals("Welcome", DataHelper.getLabel("apps.text.usher.welcome.titleA"))
        assertTrue(File(GoBotCruzr.VIDEOS_DIRECTORY, "usher.mp4").isFile)
        assertTrue(File(GoBotCruzr.robotFaceDirectory("readyRobotFace"), "ready.mp4").isFile)
        assertEquals(BluetoothService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(UsherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The MQTT connection is waited for on its own rather than asserted at once.
        idleUntil { MQTTManager.shared.isConnected }
    }

    @Test
    fun offlineWalkerSkipsTheNetworkAndStartsTheComponents() {
        GoBotCruzr.setPreferenceAsBoolean(R.string.pref_offline_mode_key, true)
        GoBotCruzr.setPreferenceAsString(R.string.pref_working_mode_key, "walker")
        // No web service runs: a network step would fail the start-up.

        val (activity, texts) = startUp()

        assertEquals("Mode: walker", activity.findViewById<TextView>(R.id.textView_loading_status).text)
        // The network-check progress text must never appear in offline mode.
        assertFalse(texts.contains(app.getString(R.string.initialization_progress_checkingNetworkConnectivity)))
        assertEquals(BluetoothService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // Walker mode does not open the usher screen.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
