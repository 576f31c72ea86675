/*
 * Closes the device connection on the capability chosen by config.type and passes the result,
 * success or failure, to the JS callback through the shared helper.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun disConnectTask(config:GizDisConnectParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.disConnect()
    CapacityTypes.LAN -> device.lanCapability.disConnect()
    CapacityTypes.MQTT -> device.mqttCapability.disConnect()
  }
  // This line runs only after the suspending disConnect returns, so JS is told once the call is
  // done.
  GizRNCallbackManager.callbackWithResult(result,response)
}
