// Stand-in for the Cruzr robot SDK's entry point (com.ubtrobot): the robot is a device that
// is not here. It keeps the robot's state as plain values that the start and the tests set.
package com.ubtrobot

import android.content.Context
import com.ubtrobot.context.GlobalContext

object Robot {
    private val globalContext = GlobalContext()

    /** The robot needs nothing from the app to start. */
    @JvmStatic
    fun initialize(context: Context) {
    }

    @JvmStatic
    fun globalContext(): GlobalContext = globalContext
}
