/*
 * Starts a version-2 OTA upgrade through the BLE device handler and hands its completion result to
 * a suspended caller's continuation, then cancels the launching scope once that result arrives.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun CoroutineScope.launchUpgradeV2(
    handler: GizBleDeviceHandler,
    firmwareType: GizOTAFirmwareType, processHandler: (OTAProgressData) -> Unit,
    continuation: Continuation<Result<Unit>>
) {

    // Resumes the caller only once, then cancels this launch scope
    handler.otaCompleteHandler = {
        if (handler.otaCompleteHandler != null) {
            // Clearing the field before resuming makes any later call skip the resume, since
            // resuming a continuation twice throws.
            handler.otaCompleteHandler = null
            continuation.resume(it)
            cancel()
        }
    }

    // The guarded lambda stored just above is read back and passed in as the completion callback.
    handler.startUpgradeV2(firmwareType, processHandler, handler.otaCompleteHandler!!)
}
