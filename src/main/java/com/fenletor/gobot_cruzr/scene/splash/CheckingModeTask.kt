/*
 * Copies the device's mode list into DataHelper and succeeds only when that list is non-empty.
 */
package com.fenletor.gobot_cruzr.scene.splash

import com.fenletor.gobot_cruzr.model.DeviceInfo
import com.fenletor.gobot_cruzr.other.DataHelper

fun checkingModeTask(deviceInfo: DeviceInfo): Boolean {
    DataHelper.modes = deviceInfo.modes
    return DataHelper.modes.size > 0
}
