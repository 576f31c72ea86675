package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability
import org.json.JSONObject

suspend fun getDp(config:GizGetDPParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    CapacityTypes.BLE -> getBleCapability( device).getDp(config.attrs)
    CapacityTypes.LAN -> getLanCapability( device).getDp(config.attrs)
    CapacityTypes.MQTT -> getMqttCapability( device).getDp(config.attrs)
  }
  if (response.isSuccess) {
    // Wrap the data points as { success: true, data: {...} } for the JS side
    var data: Any? = response.getOrNull()
    // A successful read with no payload becomes an empty object, so JS always receives a data
    // field.
    if (data == null) {
      data = JSONObject()
    }
    val rnResult = JSONObject()
    rnResult.put("success", true)
    // The text form of data must parse as a JSON object, otherwise JSONObject throws JSONException
    // here.
    rnResult.put("data", JSONObject(data.toString()))
    result.invoke(null, GizRNCallbackManager.jsonObject2WriteableMap(rnResult))
  }else{
    // Failures skip the wrapping above and use the shared helper.
    GizRNCallbackManager.callbackWithResult(result,response)
  }
}
