/*
 * One food line of a delivery; qty is kept as a String, not a number.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class Food(
    @SerializedName("name") val name: String,
    @SerializedName("qty") val qty: String
)
