/*
 * Forwards each BLE OTA progress update to the module's handleStartUpgradeProgress, together with
 * the device this handler was built for.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.ota.OTAProgressData

internal class StartUpgradeProgressBleHandler(
    private val module: RNGizDeviceManagerModule,
    private val device: GizDevice,
) : (OTAProgressData) -> Unit {
    override fun invoke(progress: OTAProgressData) {
        module.handleStartUpgradeProgress(progress, device)
    }
}
