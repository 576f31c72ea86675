/*
 * Adapts LAN Wi-Fi credential events to the module's shared wiFiCredentialsEventHandler, pairing
 * each event with the device this handler was built for.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent

internal class ProvideWiFiCredentialsLanHandler(
    private val module: RNGizDeviceManagerModule,
    private val device: GizDevice,
) : (ProvideWiFiCredentialsEvent) -> Unit {
    override fun invoke(event: ProvideWiFiCredentialsEvent) {
        module.wiFiCredentialsEventHandler(event, device)
    }
}
