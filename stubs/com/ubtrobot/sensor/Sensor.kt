// Stand-in for the Cruzr robot SDK's sensors (com.ubtrobot.sensor): each sensor's reading is
// plain state, and each new reading is told to the listeners of that sensor.
package com.ubtrobot.sensor

class SensorDevice(val id: String)

class SensorEvent(val values: FloatArray?)

interface SensorListener {
    fun onSensorChanged(sensorDevice: SensorDevice?, sensorEvent: SensorEvent?)
}

class SensorManager {
    companion object {
        const val SERVICE = "sensor"
    }

    private val devices = listOf(SensorDevice("human_detect")).associateBy { it.id }
    private val listeners = mutableMapOf<SensorListener, String>()

    fun getDevice(id: String): SensorDevice =
        devices[id] ?: throw IllegalArgumentException("No sensor $id")

    fun registerListener(id: String, listener: SensorListener) {
        listeners[listener] = id
    }

    fun unregisterListener(listener: SensorListener) {
        listeners.remove(listener)
    }

    fun setReading(id: String, vararg values: Float) {
        val device = getDevice(id)
        listeners.filterValues { it == id }.keys.forEach { it.onSensorChanged(device, SensorEvent(values)) }
    }
}
