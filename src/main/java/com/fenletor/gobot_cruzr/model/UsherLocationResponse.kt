/*
 * Gson model of an ushering reply: ticket and table numbers, separate table strings for display
 * and speech, and its action list.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class UsherLocationResponse(
    @SerializedName("actionId")
    val actionId: String,
    @SerializedName("ticketNo")
    val ticketNumber: String,
    @SerializedName("tableNo")
    val tableNumber: String,
    @SerializedName("displayTableNo")
    val displayTableNumber: String,
    @SerializedName("spokenTableNo")
    val spokenTableNumber: String,
    @SerializedName("actions")
    val actions: ArrayList<ActionList>
)
