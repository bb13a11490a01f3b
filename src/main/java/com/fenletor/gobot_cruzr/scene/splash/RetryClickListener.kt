/*
 * Tap handler that reruns initialization unless the splash activity has already been collected.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.view.View

import java.lang.ref.WeakReference

class RetryClickListener(private val weakRef: WeakReference<SplashActivity>): View.OnClickListener {
    override fun onClick(v: View?) {
        weakRef.get()?.initialize()
    }
}
