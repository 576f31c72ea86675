/*
 * Stops Wi-Fi credential provisioning on the device over the BLE, LAN or MQTT capability picked by
 * config.type, then passes that call's result to the JavaScript callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun stopProvideWiFiCredentialsTask(
  config: GizStopProvideWiFiCredentialsParams,
  device: GizDevice,
  result: Callback
) {
  // With no else branch, this when must list every CapacityTypes value, so a new value needs a
  // matching branch.
  val deferred = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.stopProvideWiFiCredentials()
    CapacityTypes.LAN -> device.lanCapability.stopProvideWiFiCredentials()
    CapacityTypes.MQTT -> device.mqttCapability.stopProvideWiFiCredentials()
  }
  GizRNCallbackManager.callbackWithResult(result, deferred)
}
