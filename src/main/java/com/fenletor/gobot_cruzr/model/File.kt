/*
 * Describes a file: the JSON key "filename" maps to name, next to a Long size and a MIME type
 * string.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class File(
    @SerializedName("filename") val name: String,
    @SerializedName("size") val size: Long,
    @SerializedName("mimetype") val mimetype: String
)
