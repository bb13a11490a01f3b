/*
 * Holds a JSON reply pairing an action id with an integer mode.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class BluetoothResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("mode")
    val mode: Int
)
