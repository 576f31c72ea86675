package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability

/**
 * Device info is read over the transport named by config.type; the when must stay exhaustive for
 * CapacityTypes.
 */
suspend fun getDeviceInfo(config:GizGetDeviceInfoParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> getBleCapability( device).getDeviceInfo()
    CapacityTypes.LAN -> getLanCapability( device).getDeviceInfo()
    CapacityTypes.MQTT -> getMqttCapability( device).getDeviceInfo()
  }
  // The info response goes back unchanged through the shared callback helper.
  GizRNCallbackManager.callbackWithResult(result,response)
}
