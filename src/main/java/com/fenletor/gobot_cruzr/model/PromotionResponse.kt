/*
 * Pairs an action id with OnChangeInit settings, read from the JSON key promotionTask rather than
 * onChangeInit.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

data class PromotionResponse (
    @SerializedName("actionId")
    val actionId: String,

    @SerializedName("promotionTask")
    val onChangeInit: OnChangeInit
)
