/*
 * Holds location names as plain strings and, unlike the other models, has no @SerializedName keys.
 */
package com.fenletor.gobot_cruzr.model

data class LocationModel(
    val locations: List<String>
)
