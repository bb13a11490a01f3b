/*
 * Drives the usher activity on Robolectric: each test sends commands through receive(), advances
 * the main looper, then checks what the robot said, where it was sent and what it published.
 * Navigation goes through the robot's shared NavigationManager. It records every goal in
 * navigations and arrives after durationMillis on the main looper, so some tests lengthen that
 * time to catch the robot mid-move. The same container switches between the idle UsherMainFragment
 * and the task's UsherFragment, and the helpers always read whichever one is current.
 */
package com.fenletor.gobot_cruzr.scene.usher

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.DeviceInformation
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.scene.extension.DescriptionView
import com.google.gson.Gson
import com.ubtrobot.Robot
import com.ubtrobot.navigation.Marker
import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.navigation.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UsherTaskTest : AppTest() {

    /**
     * Robot.globalContext() holds one NavigationManager per kind, so this is the instance the
     * activity navigates with; tests read its goals and set its durationMillis.
     */
    private val navigation = Robot.globalContext().getSystemService(NavigationManager.SERVICE) as NavigationManager
    private lateinit var usher: UsherActivity

    /**
     * A show-table order with three steps: ready at Reception, go to Table 5, return Home; A1 is
     * the id expected on received.
     */
    private val showTable = """{"actionId": "A1", "ticketNo": "A12", "tableNo": "5", "displayTableNo": "5",
        "spokenTableNo": "five", "actions": [{"action": "ready", "location": "Reception"},
        {"action": "go", "location": "Table 5"}, {"action": "return", "location": "Home"}]}"""

    @Before
    fun robotInTheRestaurant() {
        DataHelper.appLabels = Gson().fromJson(File(SAMPLE, "api/devices/$DEVICE_ID.json").readText(), DeviceInformation::class.java).appLabel
        // These four are the only markers, so a location outside them, like Table 9 below, has
        // nothing to go to.
        Device.markerList = arrayListOf(Marker("Reception", Point(1f, 2f)), Marker("Table 5", Point(3f, 4f)),
            Marker("Home", Point(0f, 0f)), Marker("Charger", Point(5f, 5f)))
        // With this scale and origin the expected arrivals below follow x → 5x and y → 5 − 5y,
        // e.g. Reception (1, 2) → (5, −5), Home (0, 0) → (0, 5), Charger (5, 5) → (25, −20).
        Device.mapScale = 0.05f
        Device.mapOriginX = 0f
        Device.mapOriginY = 1f
        // Overwriting restores the video before every test, so only the empty-folder test runs
        // without it.
        File(SAMPLE, "videos/usher.mp4").copyTo(File(GoBotCruzr.VIDEOS_DIRECTORY, "usher.mp4"), true)
        usher = launchUsher()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * This container holds UsherMainFragment when idle and UsherFragment during a task, so callers
     * check the type before relying on its views.
     */
    private fun fragment() = usher.supportFragmentManager.findFragmentById(R.id.fragment_usher_view)!!

    private fun taskVideo() = fragment().requireView().findViewById<VideoView>(R.id.videoView_usher)

    /**
     * The safe cast and == true give false while the main fragment shows or no video is set,
     * instead of failing.
     */
    private fun taskVideoIs(name: String) =
        (fragment() as? UsherFragment)?.let { shadowOf(taskVideo()).videoURIString?.endsWith(name) } == true

    private fun message() = fragment().requireView().findViewById<TextView>(R.id.textView_usher_message)

    /**
     * Reads the last TextToSpeech instance created, so it sees only phrases spoken through that
     * engine.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Rounds each recorded goal to whole numbers so small float error can't break the equality
     * checks.
     */
    private fun arrivedAt() = navigation.navigations.map { it.destination.position }.map { Math.round(it.x).toFloat() to Math.round(it.y).toFloat() }

    @Test
    fun showTableLeadsTheGuestToTheTableAndReturns() {
        receive("show-table", showTable)
        idleUntil { taskVideoIs("usher.mp4") }
        assertEquals("A1", published.on("received").single())
        assertTrue(spoken().containsAll(listOf("Ticket number A12", "Please follow me to table five", "Please take a seat")))
        // Only Reception and Table 5 are asked for while the video plays; Home comes after it
        // ends.
        assertEquals(listOf(5f to -5f, 15f to -15f), arrivedAt())

        // The shadow VideoView never plays, so the test fires the completion listener itself to
        // end the promotion.
        shadowOf(taskVideo()).onCompletionListener.onCompletion(MediaPlayer())
        idleUntil { fragment() is UsherMainFragment }
        assertTrue(spoken().contains("Enjoy your meal"))
        assertEquals(listOf(5f to -5f, 15f to -15f, 0f to 5f), arrivedAt())
        assertEquals(MQTTManager.RobotState.READY.value, published.on("state").last())
    }

    @Test
    fun anEmptyVideoFolderSkipsThePromotion() {
        File(GoBotCruzr.VIDEOS_DIRECTORY, "usher.mp4").delete()
        receive("show-table", showTable)
        // With no video the task reaches the farewell phrase without any completion being fired.
        idleUntil { spoken().contains("Enjoy your meal") }
    }

    @Test
    fun leavingWhileTheRobotMovesStopsItWithNoRetry() {
        // A one-minute navigation keeps the robot moving when leave() is called.
        navigation.durationMillis = 60_000
        receive("show-table", showTable)
        idleUntil { navigation.isNavigating }
        leave(usher)
        // Four seconds let any later step run; the robot must neither ask to make way nor start a
        // second navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(spoken().contains("Please make way"))
        assertEquals(1, navigation.navigations.size)
    }

    @Test
    fun leavingBeforeTheDescriptionIsDueSaysNothingMore() {
        receive("show-table", showTable)
        idleUntil { published.on("message").any { it.startsWith("Usher Step : USHER") } }
        leave(usher) // before the description is due, 200 ms after its step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(spoken().contains("Ticket number A12"))
    }

    @Test
    fun locationWithoutAMarkerIsReportedAndNothingMoves() {
        // Table 9 has no marker, so the task only reports it, returns to the main fragment and
        // sends no goal, not even to Reception.
        receive("show-table", showTable.replace("Table 5", "Table 9"))
        idleUntil { published.on("message").isNotEmpty() }
        assertEquals("No Table 9 Location", published.on("message").single())
        assertTrue(fragment() is UsherMainFragment)
        assertTrue(navigation.navigations.isEmpty())
    }

    @Test
    fun cancelSpeaksTheMessageAndReturns() {
        navigation.durationMillis = 60_000
        receive("show-table", showTable)
        idleUntil { navigation.isNavigating }
        // The cancel arrives while the robot heads for Reception and carries its own return-Home
        // step.
        receive("cancel", """{"actionId": "C1", "actions": [{"action": "return", "location": "Home"}]}""")
        idleUntil { message().text.toString() == "Sorry, the task is cancelled" }
        assertTrue(spoken().contains("Sorry, the task is cancelled"))
        assertEquals(MQTTManager.RobotState.CANCELING.value, published.on("state").last())

        // durationMillis is read when navigate() is called, so only goals asked for from here
        // arrive in 100 ms.
        navigation.durationMillis = 100
        idleUntil { fragment() is UsherMainFragment }
        // Table 5 is never asked for: the cancelled Reception goal is followed directly by Home.
        assertEquals(listOf(5f to -5f, 0f to 5f), arrivedAt())
    }

    @Test
    fun cancelWhileTheSeatMessageHoldsTakesNoFurtherStep() {
        receive("show-table", showTable)
        idleUntil { spoken().contains("Please take a seat") }
        val description = fragment().requireView().findViewById<DescriptionView>(R.id.viewGroup_usher_description)
        idleUntil { description.iconAnimator?.isRunning == false } // the icon has ended: its 3 s hold runs
        receive("cancel", """{"actionId": "C1", "actions": [{"action": "return", "location": "Home"}]}""")
        idleUntil { fragment() is UsherMainFragment }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The last step report is still COMPLETE, so the cancel started no new step during the 4 s
        // idle.
        assertEquals("Usher Step : COMPLETE ( 7 )", published.on("message").last { it.startsWith("Usher Step") })
    }

    @Test
    fun chargeAndWakeUpGoToTheirLocationsOrSayThereIsNone() {
        // Neither a charge location nor a ready step exists yet, so both orders are refused with a
        // message and nothing moves.
        receive("charge", """{"actionId": "X1"}""")
        receive("wake-up", """{"actionId": "W1", "actions": []}""")
        idleUntil { published.on("message").size >= 2 }
        assertEquals(listOf("No Charge Location", "No Ready Location"), published.on("message"))

        DataHelper.chargeLocation = "Charger"
        receive("charge", """{"actionId": "X2"}""")
        idleUntil { fragment() is UsherMainFragment && navigation.navigations.size == 1 }
        assertEquals(25f to -20f, arrivedAt().single())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The lowercase reception still resolves to the Reception marker at (5, −5).
        receive("wake-up", """{"actionId": "W2", "actions": [{"action": "ready", "location": "reception"}]}""")
        idleUntil { navigation.navigations.size == 2 && fragment() is UsherMainFragment }
        assertEquals(5f to -5f, arrivedAt().last())
        // Every order's id is acknowledged in arrival order, refused ones included.
        assertEquals(listOf("X1", "W1", "X2", "W2"), published.on("received"))
    }

    @Test
    fun tripStopsTheTaskAndClearingResumesTheStep() {
        navigation.durationMillis = 60_000
        receive("show-table", showTable)
        idleUntil { navigation.isNavigating }
        // A trip stops the running navigation and shows the dizzy face in the task video.
        receive("bluetooth/stop", """{"isStop": true}""")
        idleUntil { taskVideoIs("/raw/" + R.raw.dizzy_animation_face) }
        assertTrue(!navigation.isNavigating && Device.isTrip)
        assertEquals("1", published.on("bluetooth/tripped").last())
        assertTrue(spoken().contains("Power box tripped, please help"))

        // Clearing the trip asks for the interrupted step again: a second goal to the same
        // Reception position.
        receive("bluetooth/stop", """{"isStop": false}""")
        idleUntil { navigation.navigations.size == 2 }
        assertEquals("0", published.on("bluetooth/tripped").last())
        assertEquals(5f to -5f, arrivedAt().last())
    }
}
