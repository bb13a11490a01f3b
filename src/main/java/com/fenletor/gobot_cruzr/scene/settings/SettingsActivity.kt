package com.fenletor.gobot_cruzr.scene.settings

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.scene.splash.SplashActivity
import java.lang.ref.WeakReference

/**
 * This is the main entry scene of the whole preference screen.
 */
class SettingsActivity : AppCompatActivity() {

    // Add the preference fragment to handle preference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.activity_settings, PreferencesFragment())
            .commit()
    }

    // On back, apply the locale and restart from the splash screen
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The locale is applied first so the splash screen and later screens are created with
            // it.
            GoBotCruzr.updateLocale()
            WeakReference(this).get()?.let {
                // finishAffinity closes every activity in this task before the splash screen
                // starts again.
                it.finishAffinity()
                it.startActivity(Intent(it, SplashActivity::class.java))
            }
        }

        // The default back handling still runs after the restart is started.
        return super.onKeyDown(keyCode, event)
    }

}
