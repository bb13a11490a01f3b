/*
 * Holds robot-wide state in mutable companion fields that any code can read and set.
 * defaultWorkingMode and defaultLocale are getters that return fixed values. androidId queries
 * Settings.Secure on each read, so GoBotCruzr.appContext must be ready before it is used.
 */
package com.fenletor.gobot_cruzr.other

import android.provider.Settings
import com.ubtrobot.navigation.Marker
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.mqtt.MQTTManager

class Device {
    companion object {
        var currentRobotState: MQTTManager.RobotState = MQTTManager.RobotState.INITIALING
        val defaultWorkingMode: WorkingMode
            get() = WorkingMode.WALKER
        var isCharging: Boolean = false
        var isTrip = false
        var isOverHeat = false
        val androidId: String
            get() = Settings.Secure.getString(GoBotCruzr.appContext.contentResolver, Settings.Secure.ANDROID_ID)
        val defaultLocale: RobotLocale
            get() = RobotLocale.TCTC
        /**
         * Stays null until a locale is chosen; defaultLocale gives TCTC.
         */
        var currentLocale: RobotLocale? = null
        var currentBattery = 0
        var isLowEnergy = false
        const val lowEnergy = 5
        var isBluetoothConnected = false
        var ON_5v = false
        var ON_12v = false
        var markerList = arrayListOf<Marker>()
        const val baseLocation = "home base"
        var mapOriginX = 0f
        var mapOriginY = 0f
        var mapScale = 0f
    }
}
