/*
 * Holds one JSON label entry: a display name and its key.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class AppLabel(
    @SerializedName("name")
    val name: String,
    @SerializedName("key")
    val key: String
)
