/*
 * Runnable posted by ClickCountListener that zeroes the activity's tap count.
 */
package com.fenletor.gobot_cruzr.scene.splash

class ClickCountResetTask(private val listener: ClickCountListener): Runnable {
    override fun run() {
        listener.activity.clickCount = 0
    }
}
