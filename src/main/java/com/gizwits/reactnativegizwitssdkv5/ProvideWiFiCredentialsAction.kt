/*
 * Sends Wi-Fi credentials to a device over the transport chosen by config.type (BLE, LAN or MQTT).
 * Progress events go to a per-transport handler that forwards them to the module, and the final
 * result goes to the React Native callback. The run compares its own Job with the module's
 * provideWiFiCredentialsJob and clears that field only on a match. This way a newer run that
 * replaced the field keeps its reference.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

internal class ProvideWiFiCredentialsAction(
    private val config: GizProvideWiFiCredentialsParams,
    private val device: GizDevice,
    private val result: Callback,
    private val module: RNGizDeviceManagerModule,
) {

    suspend fun CoroutineScope.invoke() {
        // The Job is captured before any transport call so the finally block can compare it later.
        // checkNotNull throws IllegalStateException if the scope carries no Job.
        val curJob = checkNotNull(this.coroutineContext[Job])
        try {
            // The when has no else branch, so it must cover every CapacityTypes value. Each branch
            // passes ssid, password and timeout unchanged and differs only in the capability and
            // handler it uses.
            val deviceResult = when (config.type) {
                CapacityTypes.BLE -> {
                    device
                        .bleCapability
                        .provideWiFiCredentials(
                            config.ssid,
                            config.password,
                            config.timeout,
                            ProvideWiFiCredentialsBleHandler(module, device),
                        )
                }

                CapacityTypes.LAN -> {
                    device
                        .lanCapability
                        .provideWiFiCredentials(
                            config.ssid,
                            config.password,
                            config.timeout,
                            ProvideWiFiCredentialsLanHandler(module, device),
                        )
                }

                CapacityTypes.MQTT -> {
                    device
                        .mqttCapability
                        .provideWiFiCredentials(
                            config.ssid,
                            config.password,
                            config.timeout,
                            ProvideWiFiCredentialsMqttHandler(module, device),
                        )
                }
            }
            // If the coroutine was cancelled while the transport call ran, the result is dropped
            // and this run never invokes the callback.
            if (isActive) {
                GizRNCallbackManager.callbackWithResult(result, deviceResult)
            }
        } finally {
            // Only clear the stored job if it still refers to this run
            if (module.provideWiFiCredentialsJob == curJob) {
                module.provideWiFiCredentialsJob = null
            }
        }
    }
}
