/*
 * Checks that choosing a language in settings and leaving through the back preference sets
 * Device.currentLocale and the app's configuration locale, and that a later Usher screen gives its
 * speech engine a locale of its own.
 */
package com.fenletor.gobot_cruzr

import android.os.Looper
import androidx.preference.ListPreference
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotLocale
import com.fenletor.gobot_cruzr.scene.settings.PreferencesFragment
import com.fenletor.gobot_cruzr.scene.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageTest : AppTest() {

    @Test
    fun chosenLanguageSetsTheAppLocaleAndTheSpeechLocale() {
        val settings = launch(SettingsActivity::class.java)
        // Lets the fragment attach before its preferences are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.activity_settings) as PreferencesFragment
        // Sets the value directly, as a pick from the list would.
        fragment.findPreference<ListPreference>(app.getString(R.string.pref_language_key))!!.value = RobotLocale.TCZH.toString()
        // The back preference is what applies the choice.
        fragment.onPreferenceTreeClick(fragment.findPreference(app.getString(R.string.pref_back_key)))

        assertEquals(RobotLocale.TCZH, Device.currentLocale)
        assertEquals(Locale("tc", "HK"), app.resources.configuration.locale)

        launchUsher()
        // The speech locale differs from the app locale shown above.
        assertEquals(Locale("zh", "CN"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
    }

}
