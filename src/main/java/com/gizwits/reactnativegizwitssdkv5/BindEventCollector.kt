/*
 * Forwards each emitted pair of device id and bind flag to React Native as a
 * DeviceBindStateListener event, after converting the JSON object to a writable map.
 */
package com.gizwits.reactnativegizwitssdkv5

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class BindEventCollector(private val module: RNGizSDKManagerModule): FlowCollector<Pair<String,Boolean>> {
        override suspend fun emit(value: Pair<String, Boolean>) {
            val json = JSONObject()
            json.put("did",value.first)
            json.put("isBind",value.second)
            module.sendEvent("DeviceBindStateListener",GizRNCallbackManager.jsonObject2WriteableMap(json))
        }

    }
