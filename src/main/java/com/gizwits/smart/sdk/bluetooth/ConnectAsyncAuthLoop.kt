/*
 * Retries BLE authentication for one device until it succeeds or the coroutine stops being active,
 * but only when both the GATT connection and the service are reported available. On success it
 * sets isModuleLoginStream to true and then queries the reset flag. Each failed attempt waits 500
 * ms before the next one.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ConnectAsyncAuthLoop(
    private val mac: String,
    private val handler: GizBleDeviceHandler) {

    suspend fun run(isGattConnected: Boolean, isServiceAvailable: Boolean) {
        GizLog.logger.d("[BLE-TRACE][${mac}] isGattConnected=$isGattConnected, isServiceAvailable=$isServiceAvailable")
        if (!isGattConnected || !isServiceAvailable) return
        GizLog.logger.d("[BLE-TRACE][${mac}] Step6: GATT connected + serviceAvailable, start authentication loop...")
        var authAttempt = 0
        while (currentCoroutineContext().isActive) {
            authAttempt++
            if (handler.authentication().getOrNull() == true) {
                GizLog.logger.d("[BLE-TRACE][${mac}] Step6: authentication SUCCESS on attempt $authAttempt")
                handler.isModuleLoginStream.value = true
                handler.queryResetFlag()
                return
            } else {
                GizLog.logger.w("[${mac}] authentication FAILED on attempt $authAttempt, retry in 500ms...")
            }
            delay(500)
            // Activity is checked again after the delay so no new attempt starts once the
            // coroutine is no longer active.
            if (!currentCoroutineContext().isActive) return
        }
    }
}
