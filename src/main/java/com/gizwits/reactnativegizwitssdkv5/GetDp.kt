/*
 * Reads data points from the device over the chosen transport and builds the JS-side result for a
 * successful read, while failures go through the shared callback helper.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.JsonArray

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability
import org.json.JSONObject

suspend fun getDpTask(config:GizGetDPParams,device: GizDevice,result: Callback){
  val response = when (config.type) {
    // A null attrs list becomes an empty JsonArray, so the capability always receives a non-null
    // array.
    CapacityTypes.BLE -> device.bleCapability.getDp(config.attrs ?: JsonArray())
    CapacityTypes.LAN -> device.lanCapability.getDp(config.attrs ?: JsonArray())
    CapacityTypes.MQTT -> device.mqttCapability.getDp(config.attrs ?: JsonArray())
  }
  if (response.isSuccess) {
    // Wrap the data points as { success: true, data: {...} } for the JS side
    var data: Any? = response.getOrNull()
    if (data == null) {
      // A null payload still yields { success: true, data: {} }.
      data = JSONObject()
    }
    val rnResult = JSONObject()
    rnResult.put("success", true)
    // The payload is re-parsed from its toString() text, so that text must be a JSON object;
    // otherwise the org.json constructor throws JSONException.
    rnResult.put("data", JSONObject(data.toString()))
    result.invoke(null, GizRNCallbackManager.jsonObject2WriteableMap(rnResult))
  }else{
    GizRNCallbackManager.callbackWithResult(result,response)
  }
}
