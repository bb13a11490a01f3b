/*
 * Gson model of a promotion file entry with its name, file, download path and update time.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class UsherPromotion(
    @SerializedName("name")
    val name: String,
    @SerializedName("file")
    val file: File,
    @SerializedName("downloadPath")
    val downloadPath: String,
    @SerializedName("updatedAt")
    val updatedAt: String
)
