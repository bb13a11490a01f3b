/*
 * Gson-mapped entry with a type string, an integer duration, and separate file and download paths.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class Playlist (
    @SerializedName("type")
    val type: String,

    @SerializedName("duration")
    val duration: Int,

    @SerializedName("filePath")
    val filePath: String,

    @SerializedName("downloadPath")
    val downloadPath: String
)
