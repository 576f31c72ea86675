package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability

suspend fun stopProvideWiFiCredentials(
  config: GizStopProvideWiFiCredentialsParams,
  device: GizDevice,
  result: Callback
) {
  // Only the transport named in config.type is told to stop; the other two are not touched.
  val deferred = when (config.type) {
    CapacityTypes.BLE -> getBleCapability(device).stopProvideWiFiCredentials()
    CapacityTypes.LAN -> getLanCapability(device).stopProvideWiFiCredentials()
    CapacityTypes.MQTT -> getMqttCapability(device).stopProvideWiFiCredentials()
  }
  // The outcome is reported once, whether it is a success or a failure.
  GizRNCallbackManager.callbackWithResult(result, deferred)
}
