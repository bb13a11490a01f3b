/*
 * Dialog action that launches SettingsActivity and finishes every activity in the task. It does
 * nothing if the splash activity is gone.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.content.Intent

import com.fenletor.gobot_cruzr.scene.settings.SettingsActivity

import java.lang.ref.WeakReference

class OpenSettingsAction(private val activityRef: WeakReference<SplashActivity>): () -> Unit {
    override fun invoke() {
        activityRef.get()?.apply {
            this.startActivity(Intent(this, SettingsActivity::class.java))
            finishAffinity()
        }
    }
}
