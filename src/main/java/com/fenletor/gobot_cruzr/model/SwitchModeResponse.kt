/*
 * Gson model of a mode-switch reply; onChangeInit is nullable, so a missing key leaves it null.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class SwitchModeResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("mode")
    val mode: String,
    @SerializedName("onChangeInit")
    val onChangeInit: OnChangeInit?
)
