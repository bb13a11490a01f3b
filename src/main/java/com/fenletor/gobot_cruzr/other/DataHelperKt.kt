@file:JvmName("DataHelperKt")

package com.fenletor.gobot_cruzr.other

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * The TypeToken keeps the reified type, so generic targets like lists keep their element types.
 */
inline fun <reified T> Gson.fromJson(json: JsonObject): T = fromJson(json, object : TypeToken<T>() {}.type)
inline fun <reified T> Gson.fromJson(json: JsonArray): T = fromJson(json, object : TypeToken<T>() {}.type)
inline fun <reified T> Gson.fromJson(json: String): T = fromJson(json, object : TypeToken<T>() {}.type)
