/*
 * Holds one JSON entry pairing an action with a location string.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class ActionList(
    @SerializedName("action")
    val action: String,
    @SerializedName("location")
    val location: String
)
