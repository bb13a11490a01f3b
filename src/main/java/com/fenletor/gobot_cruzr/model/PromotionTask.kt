/*
 * Holds the playlist entries that Gson reads from a promotion task's JSON.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class PromotionTask(
    @SerializedName("playlist")
    val playlist: ArrayList<Playlist>?
)
