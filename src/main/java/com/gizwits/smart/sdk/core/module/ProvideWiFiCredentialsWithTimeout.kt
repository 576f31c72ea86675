package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun GizBaseDeviceHandler.provideWiFiCredentialsWithTimeout(
    timeout: Long,
    ssid: String,
    password: String,
    configSn: Int,
    processHandler: (ProvideWiFiCredentialsEvent) -> Unit
): DeviceRegistrationInfo? {
    // timeout is in seconds and withTimeoutOrNull takes milliseconds, so 30 becomes 30000. On
    // expiry the result is null.
    return withTimeoutOrNull(timeout * 1000) {
        waitForDeviceRegistration(
            this@provideWiFiCredentialsWithTimeout,
            ssid,
            password,
            configSn,
            processHandler
        )
    }
}
