/*
 * Holds a JSON reply pairing an action id with one Bluetooth command string.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class BluetoothCommandResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("command")
    val command: String
)
