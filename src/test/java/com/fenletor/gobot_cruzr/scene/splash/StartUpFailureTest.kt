/*
 * Each test breaks one part of splash start-up and checks the error shown: a missing permission,
 * an unregistered device, a wrong product, no modes, no network, malformed data and a refused
 * connection. Every failure is expected to show the initialization_failed text with a code and to
 * make the retry button visible. The permission and retry tests then recover and reach the "Mode:
 * usher" status. startUp drives the activity through its lifecycle and awaitEnd waits for either
 * outcome, so tests for success and for failure share the same wait.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartUpFailureTest : AppTest() {

    private fun startUp(): SplashActivity {
        // setup() drives create, start and resume, which is what begins start-up.
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        awaitEnd(activity)
        return activity
    }

    private fun awaitEnd(activity: SplashActivity) {
        val status = activity.findViewById<TextView>(R.id.textView_loading_status)
        val error = activity.findViewById<TextView>(R.id.textView_errorMessage_splash)
        // Stops on an error text or on a "Mode:" status, whichever comes first.
        idleUntil { error.text.isNotEmpty() || status.text.startsWith("Mode:") }
    }

    private fun shownError(activity: SplashActivity): String {
        // The retry-button check sits here, so every failing test also asserts it.
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.button_retry_splash).visibility)
        return activity.findViewById<TextView>(R.id.textView_errorMessage_splash).text.toString()
    }

    @Test
    fun aMissingPermissionIsAskedForAndGrantingItStartsUp() {
        startWebService()
        // Denying one permission makes start-up request the permissions it needs.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startUp()
        val asked = shadowOf(activity).lastRequestedPermission
        // The request covers every required permission except REQUEST_INSTALL_PACKAGES.
        assertEquals(GoBotCruzr.requiredPermissions.toList() - Manifest.permission.REQUEST_INSTALL_PACKAGES,
            asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Replays the permission callback with the recorded request code and a grant for each
        // requested permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
        awaitEnd(activity)
        assertEquals("Mode: usher", activity.findViewById<TextView>(R.id.textView_loading_status).text)
    }

    @Test
    fun unregisteredDeviceFailsWithE1002() {
        // The device record is deleted from the edited sample, so the server has no entry for this
        // id.
        startWebService(editedSample { }.also { File(it, "api/devices/$DEVICE_ID.json").delete() })
        assertEquals(app.getString(R.string.initialization_failed, "E1002"), shownError(startUp()))
    }

    @Test
    fun productMismatchFailsWithE1003() {
        // Any product value other than the sample's own is rejected.
        startWebService(editedSample { it.getAsJsonObject("device").addProperty("product", "Other robot") })
        assertEquals(app.getString(R.string.initialization_failed, "E1003"), shownError(startUp()))
    }

    @Test
    fun deviceWithoutModesFailsWithE1009() {
        // An empty modes array fails start-up.
        startWebService(editedSample { it.getAsJsonObject("device").add("modes", JsonArray()) })
        assertEquals(app.getString(R.string.initialization_failed, "E1009"), shownError(startUp()))
    }

    @Test
    fun noActiveNetworkFailsWithE1001A() {
        startWebService()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info fails start-up with the network code.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(app.getString(R.string.initialization_failed, "E1001A"), shownError(startUp()))
    }

    @Test
    fun malformedDeviceInformationFailsWithE1999AndTheErrorLogoShowsTheStackTrace() {
        // device becomes a number instead of an object, so parsing throws and start-up reports
        // E1999.
        startWebService(editedSample { it.addProperty("device", 5) })
        val activity = startUp()
        assertEquals(app.getString(R.string.initialization_failed, "E1999"), shownError(activity))

        // Tapping the error logo opens a dialog whose message holds the stack trace, including the
        // exception name and tab-indented "at" lines.
        activity.findViewById<ImageView>(R.id.imageView_error_logo_splash).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.contains("JsonSyntaxException") && message.contains("\tat "))
    }

    @Test
    fun refusedConnectionFailsWithE1001BAndRetryRunsTheWholeStartUpAgain() {
        // Keeps the port and stops the server so the connection is refused. A new service is later
        // started on the same port from the sample folder.
        val port = startWebService().port
        web!!.stop()
        val activity = startUp()
        assertEquals(app.getString(R.string.initialization_failed, "E1001B"), shownError(activity))

        web = com.fenletor.webservice.RestaurantWebService(port, SAMPLE).start()
        // Retry runs the whole start-up again, reaching "Mode: usher" and downloading the usher
        // video.
        activity.findViewById<Button>(R.id.button_retry_splash).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        awaitEnd(activity)
        assertEquals("Mode: usher", activity.findViewById<TextView>(R.id.textView_loading_status).text)
        assertTrue(GoBotCruzr.VIDEOS_DIRECTORY.list()!!.contains("usher.mp4"))
    }
}
