/*
 * Refreshes the device list after a LAN device's module profile changes and then stays quiet for
 * 500 ms.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.lan.lanCapability
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

internal suspend fun RNGizSDKManagerModule.observeLanModuleProfile(dev: GizDevice) {
    dev.lanCapability.subscribeModuleProfile()
        .debounce(500)
        .collectLatest { newProfile ->
            if (newProfile == null) return@collectLatest
            // Null profiles are skipped; collectLatest cancels a still-running block when a newer
            // profile arrives.
            this.emitDeviceListChange()
        }
}
