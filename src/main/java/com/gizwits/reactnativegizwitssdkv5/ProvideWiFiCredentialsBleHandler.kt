/*
 * Adapts the module's wiFiCredentialsEventHandler into a function-typed listener that forwards
 * each Wi-Fi credentials event along with the bound device.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent

class ProvideWiFiCredentialsBleHandler(private val module: RNGizDeviceManagerModule, private val device: GizDevice) :
  (ProvideWiFiCredentialsEvent) -> Unit {
  override fun invoke(event: ProvideWiFiCredentialsEvent) {
    module.wiFiCredentialsEventHandler(event, device)
  }
}
