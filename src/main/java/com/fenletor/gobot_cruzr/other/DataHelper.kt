/*
 * Keeps app-wide data in mutable companion fields that any caller can read or replace, and offers
 * lookups over that data. getLabel searches appLabels, so the labels must be loaded before it
 * returns anything but an empty string. getRobotFacePath prefers a file found in a face directory
 * over the bundled resource. The Gson extensions turn a JSON object, array or string into any
 * reified type by building a TypeToken. The TypeToken keeps generic arguments such as
 * ArrayList<Playlist>, which a plain class token would lose.
 */
package com.fenletor.gobot_cruzr.other

import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.model.AppLabel
import com.fenletor.gobot_cruzr.model.BluetoothDeviceButton
import com.fenletor.gobot_cruzr.model.DeliverFoodResponse
import com.fenletor.gobot_cruzr.model.ManualTaskResponse
import com.fenletor.gobot_cruzr.model.Mode
import com.fenletor.gobot_cruzr.model.OnChangeInit
import com.fenletor.gobot_cruzr.model.PatrolRoute
import com.fenletor.gobot_cruzr.model.Playlist
import com.fenletor.gobot_cruzr.model.UsherLocationResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class DataHelper {
    companion object {
        var bluetoothDeviceButtons: ArrayList<BluetoothDeviceButton> = ArrayList()
        var manualTaskResponse: ManualTaskResponse? = null
        var usherLocationResponse: UsherLocationResponse? = null
        var playlist: ArrayList<Playlist>? = null
        var deliverFoodResponse: DeliverFoodResponse? = null
        var patrolRoutes: ArrayList<PatrolRoute>? = null
        var appLabels: ArrayList<AppLabel> = ArrayList()
        var modes: ArrayList<Mode> = ArrayList()

        var changeDeliverInit: OnChangeInit? = null
        var changePromoterInit: OnChangeInit? = null
        var changeManualTaskInit: OnChangeInit? = null
        var changeUsherInit: OnChangeInit? = null
        var deviceName: String = "cruzr"

        /**
         * Only the stored key is trimmed before the comparison, not key itself. For example, a
         * stored " mode " matches "mode", but a lookup of " mode" finds nothing and gets an empty
         * string.
         */
        fun getLabel(key: String): String {
            val result = appLabels.firstOrNull { it.key.trim() == key }
            return when (result) {
                null -> ""
                else -> result.name.toString()
            }
        }

        /**
         * Returns the absolute path of the first entry from listFiles, whose order is not fixed,
         * so with several files the chosen one can vary. A null listing or an empty directory
         * falls through to the android.resource URI built from type.default.
         */
        fun getRobotFacePath(type: RobotFaceType): String {
            val directory = GoBotCruzr.robotFaceDirectory(type.value)
            // fall back to the bundled face when no custom face file is present
            directory.listFiles()?.firstOrNull()?.let {
                return it.absolutePath
            } ?: return "android.resource://com.fenletor.gobot_cruzr/raw/${type.default}"
        }

        var chargeLocation: String? = null
    }
}

inline fun <reified T> Gson.fromJson(json: JsonObject): T = fromJson(json, object : TypeToken<T>() {}.type)
inline fun <reified T> Gson.fromJson(json: JsonArray): T = fromJson(json, object : TypeToken<T>() {}.type)
inline fun <reified T> Gson.fromJson(json: String): T = fromJson(json, object : TypeToken<T>() {}.type)
