/*
 * Names one location, which DeviceInfo holds as its nullable chargeLocation, read from the JSON
 * key "name".
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class DeviceLocation(
    @SerializedName("name") val name: String
)
