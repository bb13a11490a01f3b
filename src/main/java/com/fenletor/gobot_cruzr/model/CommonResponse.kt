/*
 * Holds the smallest JSON reply, which carries only an action id.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class CommonResponse(
    @SerializedName("actionId")
    val actionId: String
)
