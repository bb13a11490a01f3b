/*
 * Carries an action id, a looping flag and a list of TaskList entries parsed from JSON.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class ManualTaskResponse (
    @SerializedName("actionId")
    val actionId: String,

    @SerializedName("isLooping")
    val isLooping: Boolean,

    @SerializedName("tasks")
    val tasks: ArrayList<TaskList>
)
