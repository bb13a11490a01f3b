/*
 * Pairs a location name with an action string, each read from the JSON key of the same name.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("name") val name: String,
    @SerializedName("action") val action: String
)
