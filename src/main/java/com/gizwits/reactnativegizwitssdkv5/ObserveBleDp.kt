/*
 * Collects a device's BLE DP stream and sends each emission to JavaScript as a DeviceDataListener
 * event tagged BLE.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import org.json.JSONObject

/**
 * 设备 DP 透传数据 → 事件
 */
internal suspend fun RNGizSDKManagerModule.observeBleDp(dev: GizDevice) {
    dev.bleCapability.subscribeDp()
        .collect { dps ->
            val obj = JSONObject().apply {
                // The string round-trip nests dps as a JSONObject; org.json throws if the text is
                // not a JSON object.
                put("data", JSONObject(dps.toString()))
                put("type", "BLE")
                put("device", dev.toJsonObject())
            }
            sendEvent("DeviceDataListener", GizRNCallbackManager.jsonObject2WriteableMap(obj))
        }
}
