/*
 * Turns Kotlin Result values and org.json trees into React Native bridge maps and arrays.
 * callbackWithResult builds the reply envelope and hands a success value to putData, which picks
 * the bridge type for the data key. jsonObject2WriteableMap and jsonArray2WriteableArray call each
 * other to copy nested objects and arrays, and other code uses them directly to build events and
 * device lists.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.gizwits.smart.sdk.exception.GizException
import com.google.gson.Gson
import com.google.gson.JsonElement
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Answers JS: `callback(null, {data, success: true, error: 0, message: ""})` for a success, and a
 * non-null first argument `{success: false, error, message}` for a failure.
 */
object GizRNCallbackManager {

    // The SDK's code for an error that is not one of its own.
    private const val GIZ_SDK_OTHERWISE = 8100

    /**
     * Used only by putData's fallback branch, which serializes an unrecognised value to JSON text
     * and reparses that text as an object.
     */
    private val gson = Gson()

    fun callbackWithResult(callback: Callback, result: Result<Any?>) {
        result.onSuccess { value ->
            val map = Arguments.createMap()
            putData(map, value)
            map.putBoolean("success", true)
            map.putInt("error", 0)
            map.putString("message", "")
            callback.invoke(null, map)
        }.onFailure { error ->
            val map = Arguments.createMap()
            map.putBoolean("success", false)
            // The code comes from a GizException; any other throwable is reported as 8100.
            map.putInt("error", (error as? GizException)?.errorCode ?: GIZ_SDK_OTHERWISE)
            // A throwable without a message falls back to its toString, so the message key is
            // never null.
            map.putString("message", error.message ?: error.toString())
            callback.invoke(map)
        }
    }

    private fun putData(map: WritableMap, value: Any?) {
        when (value) {
            // Branch order matters: Int is tested before Number, so 5 stays an int while 5L or 2.5
            // become doubles. A Gson JsonElement is printed and reparsed with JSONTokener, so it
            // reaches the org.json branches; for example, a JsonObject becomes a JSONObject and
            // then a map.
            null, is Unit, JSONObject.NULL -> map.putNull("data")
            is Boolean -> map.putBoolean("data", value)
            is Int -> map.putInt("data", value)
            is Number -> map.putDouble("data", value.toDouble())
            is String -> map.putString("data", value)
            is ReadableArray -> map.putArray("data", value)
            is ReadableMap -> map.putMap("data", value)
            is JSONObject -> map.putMap("data", jsonObject2WriteableMap(value))
            is JSONArray -> map.putArray("data", jsonArray2WriteableArray(value))
            is JsonElement -> putData(map, JSONTokener(value.toString()).nextValue())
            else -> map.putMap("data", jsonObject2WriteableMap(JSONObject(gson.toJson(value))))
        }
    }

    fun jsonObject2WriteableMap(jsonObject: JSONObject): WritableMap {
        val map = Arguments.createMap()
        jsonObject.keys().forEach { key ->
            when (val value = jsonObject.get(key)) {
                // Keys follow the JSONObject's own iteration order. JSON null becomes a bridge
                // null, and strings and any other leaf type are stored as text through toString.
                JSONObject.NULL -> map.putNull(key)
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
                is JSONObject -> map.putMap(key, jsonObject2WriteableMap(value))
                is JSONArray -> map.putArray(key, jsonArray2WriteableArray(value))
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }

    fun jsonArray2WriteableArray(jsonArray: JSONArray): WritableArray {
        val array = Arguments.createArray()
        for (i in 0 until jsonArray.length()) {
            when (val value = jsonArray.get(i)) {
                JSONObject.NULL -> array.pushNull()
                is Boolean -> array.pushBoolean(value)
                is Int -> array.pushInt(value)
                is Number -> array.pushDouble(value.toDouble())
                is JSONObject -> array.pushMap(jsonObject2WriteableMap(value))
                is JSONArray -> array.pushArray(jsonArray2WriteableArray(value))
                else -> array.pushString(value.toString())
            }
        }
        return array
    }
}
