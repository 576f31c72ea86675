/*
 * Reacts to a failed GATT connection by closing the handle after 500 ms. While the retry count is
 * below MAX_HCI_RETRY and the module is not logged in, it then starts connectAsync again.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.delay

internal class OnConnectionStateChangeRetry(private val gatt: BluetoothGatt,
                                            private val mac: String,
                                            private val handler: GizBleDeviceHandler) {

    suspend fun run() {
        delay(500)
        try {
            gatt.close()
        } catch (e: Exception) {
            GizLog.logger.e("[$mac] HCI retry: close gatt failed: ${e.message}")
        }
        // The counter lives on the handler, so it grows across attempts; once it reaches
        // MAX_HCI_RETRY or the module is already logged in, it is reset to 0 so a later failure
        // starts a fresh series.
        if (handler.hciRetryCount < handler.MAX_HCI_RETRY && !handler.isModuleLoginStream.value) {
            handler.hciRetryCount++
            GizLog.logger.w("[$mac] HCI retry #${handler.hciRetryCount}/${handler.MAX_HCI_RETRY}: calling connectAsync() after 500ms delay...")
            handler.connectAsync()
        } else {
            GizLog.logger.e("[$mac] HCI retry: limit reached (${handler.hciRetryCount}>=${handler.MAX_HCI_RETRY} or already online), giving up")
            handler.hciRetryCount = 0
        }
    }
}
