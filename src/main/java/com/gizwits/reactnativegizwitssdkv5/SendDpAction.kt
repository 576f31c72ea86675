/*
 * Parses the JSON string in config.data, converts it into data-point pairs through the module, and
 * sends them over the transport chosen by config.type. Both success and any thrown exception reach
 * the callback as a result.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability
import com.google.gson.Gson
import com.google.gson.JsonObject

internal class SendDpAction(
    private val config: GizSendDPParams,
    private val module: RNGizDeviceManagerModule,
    private val device: GizDevice,
    private val result: Callback,
) {

    suspend fun invoke() {
        try {
            val gson = Gson()
            // Malformed JSON makes fromJson throw, and the catch below reports it as a failure
            // result.
            val jsonObject = gson.fromJson(config.data, JsonObject::class.java)
            val dpValues = module.jsonObjectToPairs(jsonObject)
            val deviceResult = when (config.type) {
                CapacityTypes.BLE -> device
                    .bleCapability
                    .sendDp(*dpValues)


                CapacityTypes.LAN -> device
                    .lanCapability
                    .sendDp(*dpValues)

                CapacityTypes.MQTT -> device
                    .mqttCapability
                    .sendDp(*dpValues)
            }
            GizRNCallbackManager.callbackWithResult(result, deviceResult)
        } catch (e: Exception) {
            GizRNCallbackManager.callbackWithResult(result, Result.failure(e))
        }
    }
}
