// Stand-in for the Cruzr robot SDK's power service (com.ubtrobot.power): the battery is plain
// state, and each change of it is told to the listeners.
package com.ubtrobot.power

data class BatteryProperties(
    val level: Int,
    val isChargingStationOnline: Boolean = false,
    val isChargerAcOnline: Boolean = false
)

interface BatteryListener {
    fun onBatteryChanged(batteryData: BatteryProperties?)
}

class PowerManager {
    companion object {
        const val SERVICE = "power"
    }

    private val listeners = mutableListOf<BatteryListener>()

    var batteryProperties: BatteryProperties? = BatteryProperties(100)
        set(value) {
            field = value
            listeners.toList().forEach { it.onBatteryChanged(value) }
        }

    fun registerBatteryListener(listener: BatteryListener) {
        if (listener !in listeners) listeners += listener
    }

    fun unregisterBatteryListener(listener: BatteryListener) {
        listeners -= listener
    }
}
