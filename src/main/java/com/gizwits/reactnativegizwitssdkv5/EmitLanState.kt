/*
 * Builds a JSON event from a LAN device's capacity status and login flag and sends it to
 * JavaScript as DeviceStateListener, tagged type LAN.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import org.json.JSONObject

internal fun RNGizSDKManagerModule.emitLanState(
    dev: GizDevice,
    pair: Pair<CapacityStatus, Boolean>
) {
    val json = JSONObject().apply {
        // The status enum goes out as an integer through toInt.
        put("state", pair.first.toInt())
        put("isLogin", pair.second)
        put("type", "LAN")
        put("device", dev.toJsonObject())
    }
    sendEvent("DeviceStateListener", GizRNCallbackManager.jsonObject2WriteableMap(json))
}
