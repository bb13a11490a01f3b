/*
 * Counts taps on a view and opens a password dialog after ten taps within ten seconds of the first
 * tap. The first tap posts a ClickCountResetTask that clears the count when the window ends. The
 * dialog is given OpenSettingsAction as its action.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.view.View

import com.fenletor.gobot_cruzr.scene.extension.PasswordDialogFragment

import java.lang.ref.WeakReference

class ClickCountListener(val activity: SplashActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.clickCount == 0) {
            activity.clickCountHandler.postDelayed(ClickCountResetTask(this), 10000)
        }

        ++activity.clickCount

        // On the tenth tap the count restarts and pending callbacks are removed, so an old reset
        // timer cannot clear a new sequence.
        if (activity.clickCount >= 10) {
            activity.clickCount = 0
            activity.clickCountHandler.removeCallbacksAndMessages(null)

            PasswordDialogFragment.newInstance(
                null,
                OpenSettingsAction(WeakReference(activity))
            ).show(
                activity.supportFragmentManager
                    .beginTransaction(),
                "PasswordDialog"
            )
        }
    }
}
