package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

internal class DeviceTaskLauncher(
  private val dev: GizDevice,
  private val module: RNGizSDKManagerModule
) {

  /**
   * Starts every task and subscription without awaiting any result, so it returns at once; each
   * coroutine runs until the scope is cancelled.
   */
  suspend fun launch(scope: CoroutineScope) {
    scope.async {
      dev.deviceTask1(module = module)
    }

    scope.async {
      dev.deviceTask2(module = module)
    }

    scope.async {
      dev.deviceTask3(module = module)
    }

    scope.async {
      dev.deviceTask4(module = module)
    }

    scope.async {
      // collectLatest means a newer status/login pair cancels an unfinished send for the older
      // pair.
      module.combineLatest(
        dev.getLanCapability().subscribeStatus(),
        dev.getLanCapability().subscribeIsLogin()
      ) { status, isLogin -> status to isLogin }.collectLatest {
        val json = JSONObject()
        json.put("state", it.first.toInt())
        json.put("isLogin", it.second)
        // LAN and MQTT share the DeviceStateListener event name; "type" is the only field that
        // tells them apart.
        json.put("type", "LAN")
        json.put("device", dev.toJsonObject())
        module.sendEvent(
          "DeviceStateListener",
          GizRNCallbackManager.jsonObject2WriteableMap(json)
        )
      }
    }
    scope.async {
      dev.getLanCapability().subscribeDp().collect {
        val json = JSONObject()
        // The data point is re-parsed from its string form; text that is not a JSON object throws
        // and ends this collector.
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
        dev.getMqttCapability().subscribeStatus(),
        dev.getMqttCapability().subscribeIsLogin()
      ) { status, isLogin -> status to isLogin }.collectLatest {
        val json = JSONObject()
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
      dev.getMqttCapability().subscribeDp().collect {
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
