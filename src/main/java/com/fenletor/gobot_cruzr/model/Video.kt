/*
 * Holds one video entry that Gson fills from the JSON keys name, downloadPath and file.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class Video(
        @SerializedName("name") val name: String,
        @SerializedName("downloadPath") val downloadPath: String,
        @SerializedName("file") val file: File
)
