/*
 * Answers a device list request. Each emitted device list is serialized to JSON, returned through
 * the callback in a success envelope, and then announced as a device list change.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONArray

internal class GetDevicesCollector(private val result: Callback, private val module: RNGizSDKManagerModule): FlowCollector<List<GizDevice>> {
            override suspend fun emit(value: List<GizDevice>) {
                val jsonArray = JSONArray()
                value.forEach { jsonArray.put(it.toJsonObject()) }
                val map = Arguments.createMap()
                map.putArray("data", GizRNCallbackManager.jsonArray2WriteableArray(jsonArray))
                map.putBoolean("success",true)
                map.putInt("error",0)
                map.putString("message","")
                // The first argument is null and the map is second. The error is 0 and the message
                // is empty because this path only reports success.
                result.invoke(null,map)
                module.emitDeviceListChange()
            }

        }
