/*
 * Gson model for a robot face entry: its name, file, download path, update time and type string.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class RobotFace(
    @SerializedName("name")
    val name: String,
    @SerializedName("file")
    val file: File,
    @SerializedName("downloadPath")
    val downloadPath: String,
    @SerializedName("updatedAt")
    val updatedAt: String,
    @SerializedName("type")
    val type: String
)
