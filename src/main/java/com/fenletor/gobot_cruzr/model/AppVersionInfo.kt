/*
 * Holds one app version record from JSON; file is this package's File type, since java.io.File is
 * not imported.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("code")
    val code: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("activeAt")
    val activeAt: String,
    @SerializedName("product")
    val product: String,
    @SerializedName("file")
    val file: File,
    @SerializedName("filePath")
    val filePath: String
)
