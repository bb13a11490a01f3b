/*
 * Checks two hidden ways into SettingsActivity: ten quick taps on the splash logo, and the
 * settings icon on the usher toolbar, which appears after ten taps on the toolbar button. Both
 * ways lead to a password dialog. A wrong password shows an error message and leaves the dialog
 * open, while the accepted one starts SettingsActivity. Dialogs are found through ShadowDialog,
 * and the main looper is idled after each step so that posted UI work has run.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.scene.settings.SettingsActivity
import com.fenletor.gobot_cruzr.scene.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HiddenSettingsTest : AppTest() {

    /**
     * Taps follow each other with no clock advance between them, so they all count as one quick
     * burst.
     */
    private fun tap(view: View, times: Int) = repeat(times) { view.performClick() }

    /**
     * Idles first so the dialog shown by the last tap is on screen. last() picks the newest dialog
     * that holds the password field, skipping others such as the error message.
     */
    private fun passwordDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .last { it.findViewById<EditText>(R.id.editText_passwordDialogFragment_password) != null }
    }

    /**
     * Types the password and presses the positive button as a user would. The idle afterwards lets
     * the resulting dialog or activity start run.
     */
    private fun enter(dialog: AlertDialog, password: String) {
        dialog.findViewById<EditText>(R.id.editText_passwordDialogFragment_password)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tenTapsOnTheSplashLogoAskForThePasswordThatOpensSettings() {
        val splash = launch(SplashActivity::class.java)
        val logo = splash.findViewById<View>(R.id.imageView_logo_splash)
        // Nine taps are one short, so no dialog may exist yet.
        tap(logo, 9)
        assertNull(ShadowDialog.getLatestDialog())

        tap(logo, 1)
        val dialog = passwordDialog()
        enter(dialog, "1234")
        // A wrong password opens a separate dialog with the incorrect-password text, and the
        // password dialog stays showing.
        val message = (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.passwordDialogFragment_incorrectPassword_message), message.text)
        assertTrue(dialog.isShowing)

        enter(dialog, "5889")
        assertEquals(SettingsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun tapsSpreadOverMoreThanTenSecondsDoNotCount() {
        val logo = launch(SplashActivity::class.java).findViewById<View>(R.id.imageView_logo_splash)
        tap(logo, 9)
        // Advancing the clock ten seconds between the ninth and tenth tap puts the earlier taps
        // outside the window, so the tenth does not complete a sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        tap(logo, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun usherToolbarSettingsIconAsksForThePasswordThatOpensSettings() {
        val usher = launchUsher()
        // Ten taps on the toolbar button reveal the toolbar, whose battery text reads 100% in this
        // setup.
        tap(usher.findViewById(R.id.view_usher_toolbar_button), 10)
        val toolbar = usher.findViewById<CustomToolbar>(R.id.viewGroup_usher_toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("100%", toolbar.findViewById<TextView>(R.id.textView_toolbar_battery).text)

        toolbar.findViewById<View>(R.id.imageView_toolbar_setting).performClick()
        enter(passwordDialog(), "5889")
        assertEquals(SettingsActivity::class.java.name, shadowOf(usher).nextStartedActivity.component!!.className)
    }
}
