package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability

suspend fun startUpgrade(
  config: GizCheckUpdateParams,
  device: GizDevice,
  result: Callback,
  module: RNGizDeviceManagerModule
) {
  // Each transport gets its own progress listener bound to the module and device. This when has no
  // else, so every CapacityTypes value must have a branch here.
  val deferred = when (config.type) {
    CapacityTypes.BLE -> getBleCapability(device).startUpgrade(
      config.firmwareType,
      upgradeProgressBle(module, device)
    )

    CapacityTypes.LAN -> getLanCapability(device).startUpgrade(
      config.firmwareType,
      upgradeProgressLan(module, device)
    )

    CapacityTypes.MQTT -> getMqttCapability(device).startUpgrade(
      config.firmwareType,
      upgradeProgressMqtt(module, device)
    )
  }
  GizRNCallbackManager.callbackWithResult(result, deferred)
}
