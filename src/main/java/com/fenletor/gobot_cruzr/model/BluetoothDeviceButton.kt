/*
 * Describes a Bluetooth device button from JSON with on and off commands and data; the topics and
 * isOn are unannotated, mutable extras.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class BluetoothDeviceButton(
    @SerializedName("deviceCode")
    val deviceCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("offCommand")
    val offCommand: String,
    @SerializedName("offData")
    val offData: String,
    @SerializedName("onCommand") val onCommand: String,
    @SerializedName("onData")
    val onData: String,
    var commandTopic: String = "",
    var statusTopic: String = "",
    var isOn: Boolean?
)
