/*
 * Gson-mapped record of name, type and action strings, keyed by the same JSON names.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class PatrolRoute (
    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("action")
    val action: String
)
