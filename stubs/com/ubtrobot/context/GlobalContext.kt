// Stand-in for the Cruzr robot SDK (com.ubtrobot): hands out the robot's one manager of each kind.
package com.ubtrobot.context

import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.power.PowerManager
import com.ubtrobot.sensor.SensorManager

class GlobalContext {
    private val services = mapOf(
        NavigationManager.SERVICE to NavigationManager(),
        PowerManager.SERVICE to PowerManager(),
        SensorManager.SERVICE to SensorManager()
    )

    fun getSystemService(name: String): Any? = services[name]
}
