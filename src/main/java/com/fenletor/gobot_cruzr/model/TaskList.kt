/*
 * Gson model for one task entry, combining flags for whether messages are displayed or spoken, an
 * optional video with a looping flag, and an optional location with a stop duration.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields become null when their JSON key is missing.
 */
data class TaskList(
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("messages")
    val messages: ArrayList<String>?,
    @SerializedName("displayDuration")
    val displayDuration: Int?,
    @SerializedName("displayMessage")
    val displayMessage: Boolean,
    @SerializedName("spokenMessage")
    val spokenMessage: Boolean,
    @SerializedName("video")
    val video: Video?,
    @SerializedName("isLooping")
    val isLooping: Boolean,
    @SerializedName("location")
    val location: Location?,
    @SerializedName("stopDuration")
    val stopDuration: Int?
)
