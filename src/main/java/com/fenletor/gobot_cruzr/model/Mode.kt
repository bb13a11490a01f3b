/*
 * Gson-mapped record of value and name strings plus an enable flag.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class Mode(
    @SerializedName("value")
    val value: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("enable")
    val enable: Boolean
)
