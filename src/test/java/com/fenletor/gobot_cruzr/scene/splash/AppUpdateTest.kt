/*
 * Runs splash start-up against the test web service, with an appVersion block added to the device
 * record, and checks the update path. A file of the declared size must be saved under the APKs
 * directory and installed through an ACTION_VIEW intent with the package-archive type, after which
 * start-up stops with E1004. A size mismatch stops start-up with E1007 and keeps no file.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.content.Intent
import android.widget.TextView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : AppTest() {

    /**
     * The update points at an existing sample video so the server has bytes to send; only the
     * declared size differs between the tests.
     */
    private fun startUpWithUpdate(size: Long): SplashActivity {
        startWebService(editedSample { device ->
            device.add("appVersion", JsonObject().apply {
                addProperty("code", 1000000)
                addProperty("name", "1.0.1")
                addProperty("filePath", "videos/usher.mp4")
                add("file", JsonObject().apply {
                    addProperty("filename", "update.apk")
                    addProperty("size", size)
                    addProperty("mimetype", "application/vnd.android.package-archive")
                })
            })
        })
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val error = activity.findViewById<TextView>(R.id.textView_errorMessage_splash)
        // On both paths start-up ends by showing an error text, so the wait needs no other
        // condition.
        idleUntil { error.text.isNotEmpty() }
        return activity
    }

    @Test
    fun newerVersionIsDownloadedInstalledAndStopsStartUpWithE1004() {
        // Declaring the sample file's real length makes the downloaded size match.
        val activity = startUpWithUpdate(File(SAMPLE, "videos/usher.mp4").length())
        assertEquals(app.getString(R.string.initialization_failed, "E1004"), activity.findViewById<TextView>(R.id.textView_errorMessage_splash).text)
        assertTrue(File(GoBotCruzr.APKS_DIRECTORY, "update.apk").isFile)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun updateOfTheWrongSizeFailsWithE1007() {
        // A declared size of 5 cannot match the video's length, so the size check fails.
        val activity = startUpWithUpdate(5)
        assertEquals(app.getString(R.string.initialization_failed, "E1007"), activity.findViewById<TextView>(R.id.textView_errorMessage_splash).text)
        assertFalse(File(GoBotCruzr.APKS_DIRECTORY, "update.apk").exists())
    }
}
