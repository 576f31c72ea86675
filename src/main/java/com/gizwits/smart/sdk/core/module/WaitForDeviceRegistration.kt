/*
 * Polls the open API with the Wi-Fi credentials, product key and configSn until a returned record
 * belongs to the handler's device, then stores that record's device id, sends GIZ_CONFIG_SUCCESS
 * and returns the record. A failed fetch or a list with no matching record just leads to another
 * poll.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.waitForDeviceRegistration(
    handler: GizBaseDeviceHandler,
    ssid: String,
    password: String,
    configSn: Int,
    processHandler: (ProvideWiFiCredentialsEvent) -> Unit
): DeviceRegistrationInfo? {
    if (!isActive) return null
    var response = handler.openApiDataSource.fetchDeviceRegistrationInfo(
        ssid,
        password,
        handler.associatedDevice.productKey,
        configSn
    )
    while (true) {
        if (response.isSuccess) {
            // A record matches when the device's productKey contains the record's productKey and
            // the two MACs are equal ignoring case; the first matching record wins.
            response.getOrThrow().forEach { info ->
                if (handler.associatedDevice.productKey.contains(info.productKey) && info.mac.lowercase() == handler.associatedDevice.mac.lowercase()) {
                    // The device id is set before the result is returned.
                    handler.associatedDevice[DeviceAttribute.DeviceId] = info.deviceId
                    processHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_SUCCESS)
                    return info
                }
            }
        }
        // Waits 1.5 s between polls, so only a match or cancellation of the scope, such as the
        // caller's timeout, ends the loop.
        delay(1500)
        if (!isActive) return null
        response = handler.openApiDataSource.fetchDeviceRegistrationInfo(
            ssid,
            password,
            handler.associatedDevice.productKey,
            configSn
        )
    }
}
