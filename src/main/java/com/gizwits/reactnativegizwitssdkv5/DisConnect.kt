package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability

/**
 * Disconnects only the transport named by config.type; other transports of the same device are not
 * touched here.
 */
suspend fun disConnect(config:GizDisConnectParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> getBleCapability( device).disConnect()
    CapacityTypes.LAN -> getLanCapability( device).disConnect()
    CapacityTypes.MQTT -> getMqttCapability( device).disConnect()
  }
  // The disconnect response is returned to JS as is, success or failure.
  GizRNCallbackManager.callbackWithResult(result,response)
}
