/*
 * Opens SettingsActivity and works directly on its PreferencesFragment. It checks how the mode and
 * language lists are filled, that edits are written through to the preferences GoBotCruzr reads,
 * and that the back and exit entries leave the screen. Clicks are simulated by passing the
 * preference to onPreferenceTreeClick rather than by touching views.
 */
package com.fenletor.gobot_cruzr.scene.settings

import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.Mode
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.RobotLocale
import com.fenletor.gobot_cruzr.scene.splash.SplashActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * Idles so the fragment transaction has committed before findFragmentById looks in the
     * activity_settings container.
     */
    private fun open(): Pair<SettingsActivity, PreferencesFragment> {
        val activity = launch(SettingsActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.activity_settings) as PreferencesFragment
    }

    /**
     * Looks up a preference by the string resource of its key and fails on !! if it is absent. T
     * is inferred from the call site.
     */
    private fun <T : Preference> PreferencesFragment.pref(key: Int): T = findPreference(getString(key))!!

    @Test
    fun settingsListTheModesAndLanguagesAndSaveWhatIsEdited() {
        // With only usher set in DataHelper.modes, the mode list is still expected to read Walker
        // then Usher.
        DataHelper.modes = arrayListOf(Mode("usher", "Usher", true))
        val (activity, fragment) = open()

        val modes = fragment.pref<ListPreference>(R.string.pref_working_mode_key)
        assertArrayEquals(arrayOf("Walker", "Usher"), modes.entries)
        assertEquals("usher", modes.value)
        assertArrayEquals(RobotLocale.values().map { it.value }.toTypedArray(), fragment.pref<ListPreference>(R.string.pref_language_key).entries)
        assertEquals(DEVICE_ID, fragment.pref<Preference>(R.string.pref_android_id_key).summary)

        // Setting text or value on the preference objects persists them, as the reads through
        // GoBotCruzr show. The mode summary follows the selected entry's label.
        fragment.pref<EditTextPreference>(R.string.pref_mqttBrokerIP_key).text = "127.0.0.2"
        fragment.pref<EditTextPreference>(R.string.pref_robot_speed_key).text = "0.8"
        modes.value = "walker"
        assertEquals("127.0.0.2", GoBotCruzr.getPreferenceAsString(R.string.pref_mqttBrokerIP_key, R.string.pref_mqttBrokerIP_def))
        assertEquals("0.8", GoBotCruzr.getPreferenceAsString(R.string.pref_robot_speed_key, R.string.pref_robot_speed_def))
        assertEquals("Walker", modes.summary)

        // Back starts SplashActivity and finishes settings.
        fragment.onPreferenceTreeClick(fragment.pref(R.string.pref_back_key))
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitEndsTheApp() {
        val (activity, fragment) = open()
        // Exit is run inside exitGuarded and must end with code 0 and the activity finishing.
        exitGuarded { fragment.onPreferenceTreeClick(fragment.pref(R.string.pref_exit_key)) }
        assertEquals(0, exited)
        assertTrue(activity.isFinishing)
    }
}
