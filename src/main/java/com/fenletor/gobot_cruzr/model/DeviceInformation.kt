/*
 * Wraps one DeviceInfo with an optional appVersion and a list of AppLabel entries, each from its
 * matching JSON key.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class DeviceInformation(
    @SerializedName("device") val device: DeviceInfo,
    @SerializedName("appVersion") val appVersion: AppVersionInfo?,
    @SerializedName("appLabel") val appLabel: ArrayList<AppLabel>
)
