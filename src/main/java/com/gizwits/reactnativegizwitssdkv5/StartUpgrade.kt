/*
 * Starts a firmware upgrade of the given firmwareType over the transport chosen by config.type and
 * answers the JavaScript callback with the outcome. Each transport gets its own handler built from
 * the module and the device.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun startUpgradeTask(
  config: GizCheckUpdateParams,
  device: GizDevice,
  result: Callback,
  module: RNGizDeviceManagerModule
) {
  // The when has no else, so it must cover every CapacityTypes value; a new value stops
  // compilation until a branch is added here.
  val deferred = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.startUpgrade(
      config.firmwareType,
      StartUpgradeProgressBleHandler(module, device)
    )

    CapacityTypes.LAN -> device.lanCapability.startUpgrade(
      config.firmwareType,
      StartUpgradeProgressLanHandler(module, device)
    )

    CapacityTypes.MQTT -> device.mqttCapability.startUpgrade(
      config.firmwareType,
      StartUpgradeProgressMqttHandler(module, device)
    )
  }
  GizRNCallbackManager.callbackWithResult(result, deferred)
}
