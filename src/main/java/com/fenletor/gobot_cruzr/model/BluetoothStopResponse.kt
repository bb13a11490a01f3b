/*
 * Holds a JSON reply whose only field is the boolean isStop.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class BluetoothStopResponse(
    @SerializedName("isStop")
    val isStop: Boolean
)
