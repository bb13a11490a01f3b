/*
 * Holds three integer counts that Gson fills from JSON keys of the same names.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class LocationResponse (
    @SerializedName("totalUploadedLocation")
    val totalUploadedLocation: Int,

    @SerializedName("waitingToAdd")
    val waitingToAdd: Int,

    @SerializedName("addedLocation")
    val addedLocation: Int
)
