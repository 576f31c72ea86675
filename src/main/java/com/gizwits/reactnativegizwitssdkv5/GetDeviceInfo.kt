/*
 * Reads the device's info over the transport chosen by config.type and forwards the result to the
 * React Native callback through the shared helper.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun getDeviceInfoTask(config:GizGetDeviceInfoParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.getDeviceInfo()
    CapacityTypes.LAN -> device.lanCapability.getDeviceInfo()
    CapacityTypes.MQTT -> device.mqttCapability.getDeviceInfo()
  }
  // The result is not reshaped here, unlike the data-point read, which builds its own success
  // payload.
  GizRNCallbackManager.callbackWithResult(result,response)
}
