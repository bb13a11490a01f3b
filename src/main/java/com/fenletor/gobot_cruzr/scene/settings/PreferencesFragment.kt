/*
 * Builds the settings screen from an XML resource, fills the working-mode and language lists at
 * runtime, and keeps each list's summary showing the label of its chosen value. onResume refreshes
 * those summaries and the device id, then registers for preference changes, which onPause removes,
 * so summaries update live only while the screen is showing. Clicking the back item sends a back
 * key event to the activity, and clicking the exit item finishes the activity and ends the
 * process.
 */
package com.fenletor.gobot_cruzr.scene.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.Mode
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotLocale
import com.fenletor.gobot_cruzr.other.WorkingMode

/**
 * This is the class that control all the staffs in the preferences screen.
 */
class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        setListPreference(R.string.pref_working_mode_key)
        setListPreference(R.string.pref_language_key)
    }

    override fun onResume() {
        super.onResume()
        reloadValues()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, or a key with no matching preference, leaves preference null so nothing
        // changes; only list preferences get a summary, set to the label of their current value.
        val preference = key?.let { findPreference<Preference>(it) }
        if (preference is ListPreference) {
            preference.summary = preference.entry
        }
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when (preference?.key) {
            // The key-down event goes through the activity's own key handling, so its back
            // behaviour runs as if the hardware key were pressed.
            getString(R.string.pref_back_key) -> activity?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            getString(R.string.pref_exit_key) -> {
                activity?.finish()
                // System.exit(0) ends the process right after finish, so the return below is not
                // reached for this item.
                System.exit(0)
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    private fun setListPreference(key: Int) {
        val preference = this.findPreference<ListPreference>(getString(key))
        if (preference != null) {
            // If the key matches neither branch, the preference is given empty entry lists.
            var entries: Array<String?> = arrayOf()
            var entryValues: Array<String?> = arrayOf()
            var firstValue = ""
            when (preference.key) {
                getString(R.string.pref_language_key) -> {
                    entries = arrayOfNulls(RobotLocale.values().size)
                    entryValues = arrayOfNulls(RobotLocale.values().size)

                    for ((index, locale) in RobotLocale.values().withIndex()) {
                        entries[index] = locale.value
                        entryValues[index] = locale.toString()
                    }

                    firstValue = Device.defaultLocale.toString()
                }
                getString(R.string.pref_working_mode_key) -> {
                    // Walker is always listed first, ahead of the modes from DataHelper; with two
                    // loaded modes the list has three items.
                    val modes = arrayListOf(Mode(WorkingMode.WALKER.value, WorkingMode.WALKER.mode, true))
                    DataHelper.modes.forEach { modes.add(it) }

                    entries = arrayOfNulls(modes.size)
                    entryValues = arrayOfNulls(modes.size)

                    modes.forEachIndexed { index, mode ->
                        entries[index] = mode.name
                        entryValues[index] = mode.value
                    }

                    // The default is the first loaded mode when one exists, and falls back to
                    // walker only when DataHelper.modes is empty.
                    firstValue = if (DataHelper.modes.size > 0) {
                        DataHelper.modes[0].value
                    } else {
                        modes[0].value
                    }
                }
            }

            preference.entries = entries
            preference.entryValues = entryValues

            // A saved choice is kept; the default is written only when nothing has been stored
            // yet.
            if (preference.value == null) {
                preference.value = firstValue
            }
        }
    }

    private fun reloadValues() {
        val pref = findPreference<Preference>(getString(R.string.pref_android_id_key))
        pref?.summary = Device.androidId
        // The listener only fires on later changes, so it is called by hand with each list key to
        // set their summaries on resume.
        onSharedPreferenceChanged(null, getString(R.string.pref_working_mode_key))
        onSharedPreferenceChanged(null, getString(R.string.pref_language_key))
    }

}
