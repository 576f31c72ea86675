/*
 * Suspends, checking every 100 ms, until isModuleLoginStream reports a login; it has no timeout.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.delay

internal class ConnectResultWait(private val handler: GizBleDeviceHandler) {
    suspend fun run() {
        while (!handler.isModuleLoginStream.value) {
            delay(100)
        }
    }
}
