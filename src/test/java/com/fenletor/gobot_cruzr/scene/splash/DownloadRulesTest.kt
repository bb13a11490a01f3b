/*
 * Runs splash start-up against sample device data edited per test and checks the download rules.
 * File names or face types containing ../ fail before anything is written, robot face folders no
 * longer listed are removed, and a video whose size differs from the declared one fails and is not
 * kept. startUp returns either the error code or the final status text, so each test compares a
 * single string.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.widget.TextView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** What start-up checks and clears around its downloads. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest : AppTest() {

    private fun startUp(): String {
        val activity = launch(SplashActivity::class.java)
        val status = activity.findViewById<TextView>(R.id.textView_loading_status)
        val error = activity.findViewById<TextView>(R.id.textView_errorMessage_splash)
        idleUntil { error.text.isNotEmpty() || status.text.startsWith("Mode:") }
        // Returns the failing error's code when there is one, otherwise the status text, for
        // example "Mode: usher".
        return activity.error?.code ?: status.text.toString()
    }

    /**
     * Follows device.<key>.file in the sample JSON and throws if a level is missing.
     */
    private fun JsonObject.file(key: String) = getAsJsonObject("device").getAsJsonObject(key).getAsJsonObject("file")

    /**
     * The first entry of device.robotFaces. The traversal test shows its type ends up in a folder
     * path.
     */
    private fun JsonObject.face() = getAsJsonObject("device").getAsJsonArray("robotFaces")[0].asJsonObject

    @Test
    fun namesThatLeaveTheirFolderFailBeforeAnythingIsWritten() {
        startWebService(editedSample { it.file("usherPromotion").addProperty("filename", "../usher.mp4") })
        assertEquals("E1011", startUp())
        assertFalse(File(GoBotCruzr.DOWNLOADS_DIRECTORY, "usher.mp4").exists())

        // Stops the first server so the next startWebService serves the newly edited data.
        web!!.stop()
        startWebService(editedSample { it.face().addProperty("type", "../faces") })
        assertEquals("E1012", startUp())
        assertFalse(File(GoBotCruzr.DOWNLOADS_DIRECTORY, "faces").exists())
    }

    @Test
    fun robotFacesNoLongerListedAreDeletedAndAnEmptyListClearsThemAll() {
        // A face folder the sample does not list, holding a file, must be gone after start-up.
        val old = File(GoBotCruzr.robotFaceDirectory("trippedRobotFace"), "old.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
        startWebService()
        assertEquals("Mode: usher", startUp())
        assertFalse(old.parentFile!!.exists())
        assertTrue(File(GoBotCruzr.robotFaceDirectory("readyRobotFace"), "ready.mp4").isFile)

        web!!.stop()
        // An empty robotFaces array removes the whole robot faces directory, not only its
        // contents.
        startWebService(editedSample { it.getAsJsonObject("device").add("robotFaces", JsonArray()) })
        assertEquals("Mode: usher", startUp())
        assertFalse(GoBotCruzr.ROBOTFACES_DIRECTORY.exists())
    }

    @Test
    fun videoOfTheWrongSizeFailsAndIsNotKept() {
        // A declared size of 7 differs from the real file, so the download is rejected and not
        // kept under videos.
        startWebService(editedSample { it.file("usherPromotion").addProperty("size", 7) })
        assertEquals("E1011", startUp())
        assertFalse(File(GoBotCruzr.VIDEOS_DIRECTORY, "usher.mp4").exists())
    }
}
