/*
 * Asks the device whether a firmware update of config.firmwareType is available, over the
 * transport picked by config.type, then hands the result to the React Native callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun checkUpdateTask(config:GizCheckUpdateParams,device: GizDevice,result: Callback){
  // The when has no else branch, so it compiles only while every CapacityTypes value has a branch
  // here.
  val response = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.checkUpdate(config.firmwareType)
    CapacityTypes.LAN -> device.lanCapability.checkUpdate(config.firmwareType)
    CapacityTypes.MQTT -> device.mqttCapability.checkUpdate(config.firmwareType)
  }
  GizRNCallbackManager.callbackWithResult(result,response)
}
