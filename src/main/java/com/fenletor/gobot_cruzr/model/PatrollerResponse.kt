/*
 * Pairs an action id with PatrolRoute entries parsed from the patrolRoutes JSON array.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class PatrollerResponse (
    @SerializedName("actionId")
    val actionId: String,

    @SerializedName("patrolRoutes")
    val patrolRoutes: ArrayList<PatrolRoute>
)
