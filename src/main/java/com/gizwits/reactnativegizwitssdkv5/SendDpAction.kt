package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.getBleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.getLanCapability
import com.gizwits.smart.sdk.mqtt.getMqttCapability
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
            // config.data must be a JSON object string. Malformed input throws here and is
            // reported by the catch below.
            val jsonObject = gson.fromJson(config.data, JsonObject::class.java)
            // The pairs are spread into sendDp as varargs.
            val dpValues = module.jsonObjectToPairs(jsonObject)
            val deviceResult = when (config.type) {
                CapacityTypes.BLE -> device
                    .getBleCapability()
                    .sendDp(*dpValues)


                CapacityTypes.LAN -> device
                    .getLanCapability()
                    .sendDp(*dpValues)

                CapacityTypes.MQTT -> device
                    .getMqttCapability()
                    .sendDp(*dpValues)
            }
            GizRNCallbackManager.callbackWithResult(result, deviceResult)
        } catch (e: Exception) {
            GizRNCallbackManager.callbackWithResult(result, Result.failure(e))
        }
    }
}
