/*
 * Merges the BLE status and login flows so that a change in either sends the latest pair to
 * JavaScript as a BLE DeviceStateListener event.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import kotlinx.coroutines.flow.combine
import org.json.JSONObject

/**
 * BLE 模式下的“能力状态（连接状态）+ 登录态”观测。
 * 仅两个来源：状态流 + 登录态；并在任一变化时整包 emit。
 */
internal suspend fun RNGizSDKManagerModule.observeBleState(dev: GizDevice) {
    // combine emits nothing until both flows have emitted once, then re-emits with the newest
    // values on every change.
    combine(
        dev.bleCapability.subscribeStatus(),
        dev.bleCapability.subscribeIsLogin()
    ) { s, l -> statusWithLogin(s, l) }
        .collect { pair ->
            val json = JSONObject().apply {
                put("state", pair.first.toInt())
                put("isLogin", pair.second)          // 登录态
                put("type", "BLE")
                put("device", dev.toJsonObject())
            }
            sendEvent("DeviceStateListener", GizRNCallbackManager.jsonObject2WriteableMap(json))
        }
}
