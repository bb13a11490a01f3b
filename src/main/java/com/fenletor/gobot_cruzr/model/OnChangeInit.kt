/*
 * Optional Gson-parsed settings: a return location, location and voice lists, random and shuffle
 * flags, and two integer durations.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key missing from the JSON leaves that property null.
 */
data class OnChangeInit(
    @SerializedName("returnToLocation")
    val returnToLocation: String?,

    @SerializedName("randomPath")
    val randomPath: Boolean?,

    @SerializedName("locations")
    val locations: ArrayList<String>?,

    @SerializedName("shufflePlay")
    val shufflePlay: Boolean?,

    @SerializedName("detectDuration")
    val detectDuration: Int?,

    @SerializedName("stopDuration")
    val stopDuration: Int?,

    @SerializedName("voices")
    val voices: ArrayList<String>?,

    @SerializedName("randomSpeak")
    val randomSpeak: Boolean?
)
