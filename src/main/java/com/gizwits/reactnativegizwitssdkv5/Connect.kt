/*
 * Opens a connection to the device over the BLE, LAN or MQTT capability chosen by config.type and
 * reports the outcome to the JS callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability

suspend fun connectTask(config:GizConnectParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> device.bleCapability.connect()
    CapacityTypes.LAN -> device.lanCapability.connect()
    CapacityTypes.MQTT -> device.mqttCapability.connect()
  }
  // This line runs only after the suspending connect call returns, so JS hears back once the
  // attempt has finished.
  GizRNCallbackManager.callbackWithResult(result,response)
}
