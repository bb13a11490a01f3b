/*
 * Holds a delivery order read from JSON: the key "tableNo" maps to tableNumber, alongside the
 * foods and actions lists.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class DeliverFoodResponse(
    @SerializedName("actionId") val actionId: String,
    @SerializedName("tableNo") val tableNumber: String,
    @SerializedName("foods") val foods: ArrayList<Food>,
    @SerializedName("actions") val actions: ArrayList<ActionList>
)
