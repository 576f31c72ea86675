/*
 * Forwards one device's BLE, LAN and MQTT status and data streams to React Native as events.
 * launch starts eight coroutines in the caller's scope without awaiting them, so it returns at
 * once and each collector runs until its flow ends or the scope is cancelled. The BLE and LAN
 * profile work is left to the module; the rest tags JSON with the transport type and the device.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

internal class DeviceTaskLauncher(
  private val dev: GizDevice,
  private val module: RNGizSDKManagerModule
) {

  suspend fun launch(scope: CoroutineScope) {
    scope.async {
      module.observeBleModuleProfile(dev)
    }

    scope.async {
      module.observeBleState(dev)
    }

    scope.async {
      module.observeBleDp(dev)
    }

    scope.async {
      module.observeLanModuleProfile(dev)
    }

    scope.async {
      // Pairs the latest status with the latest login flag so a change in either re-emits both;
      // collectLatest cancels an unfinished emit when a newer pair arrives.
      module.combineLatest(
        dev.lanCapability.subscribeStatus(),
        dev.lanCapability.subscribeIsLogin()
      ) { status, isLogin -> status to isLogin }.collectLatest {
        module.emitLanState(dev, it)
      }
    }
    scope.async {
      dev.lanCapability.subscribeDp().collect {
        val json = JSONObject()
        // The payload is rebuilt from its string form, so it must be a JSON object or JSONObject
        // throws JSONException inside this coroutine.
        json.put("data", JSONObject(it.toString()))
        json.put("type", "LAN")
        json.put("device", dev.toJsonObject())
        module.sendEvent(
          "DeviceDataListener",
          GizRNCallbackManager.jsonObject2WriteableMap(json)
        )
      }
    }
    scope.async {
      module.combineLatest(
        dev.mqttCapability.subscribeStatus(),
        dev.mqttCapability.subscribeIsLogin()
      ) { status, isLogin -> status to isLogin }.collectLatest {
        val json = JSONObject()
        // The status is sent as its integer form under "state", next to the login flag.
        json.put("state", it.first.toInt())
        json.put("isLogin", it.second)
        json.put("type", "MQTT")
        json.put("device", dev.toJsonObject())
        module.sendEvent(
          "DeviceStateListener",
          GizRNCallbackManager.jsonObject2WriteableMap(json)
        )
      }
    }
    scope.async {
      dev.mqttCapability.subscribeDp().collect {
        val json = JSONObject()
        json.put("data", JSONObject(it.toString()))
        json.put("type", "MQTT")
        json.put("device", dev.toJsonObject())
        module.sendEvent(
          "DeviceDataListener",
          GizRNCallbackManager.jsonObject2WriteableMap(json)
        )
      }
    }
  }
}
