package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability

/**
 * The transport is chosen by config.type per call; the same device may be connected over BLE, LAN
 * or MQTT.
 */
suspend fun connect(config:GizConnectParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> getBleCapability( device).connect()
    CapacityTypes.LAN -> getLanCapability( device).connect()
    CapacityTypes.MQTT -> getMqttCapability( device).connect()
  }
  // The connect response, whether success or failure, is passed unchanged to the shared callback
  // helper.
  GizRNCallbackManager.callbackWithResult(result,response)
}
