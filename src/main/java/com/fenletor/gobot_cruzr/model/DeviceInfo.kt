/*
 * Describes one device as Gson maps it from JSON; promotionTask, usherPromotion and chargeLocation
 * are nullable and may be absent, while the four lists are declared non-null.
 */
package com.fenletor.gobot_cruzr.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "bluetoothDevices" is read into the property bluetoothDeviceButtons, so the two
 * names differ.
 */
data class DeviceInfo(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("name") val name: String,
    @SerializedName("ipAddress") val ipAddress: String,
    @SerializedName("product") val product: String,
    @SerializedName("promotionTask") val promotionTask: PromotionTask?,
    @SerializedName("bluetoothDevices") val bluetoothDeviceButtons: ArrayList<BluetoothDeviceButton>,
    @SerializedName("usherPromotion") val usherPromotion: UsherPromotion?,
    @SerializedName("modes") val modes: ArrayList<Mode>,
    @SerializedName("robotFaces") val robotFaces: ArrayList<RobotFace>,
    @SerializedName("chargeLocation") val chargeLocation: DeviceLocation?
)
