/*
 * Maps a JSON reply carrying an action id and its ordered list of ActionList entries.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ActionResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("actions")
    val actions: ArrayList<ActionList>
)
