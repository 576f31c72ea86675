/*
 * Tears down one connectAsync attempt by resetting the connection-state streams, unregistering the
 * broadcast receiver if this attempt registered it, and disconnecting and closing the GATT handle
 * that attempt captured.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import com.gizwits.smart.sdk.log.GizLog

internal class ConnectAsyncCleanup(
    private val mac: String,
    private val generation: Int,
    private val handler: GizBleDeviceHandler,
    private val localGatt: BluetoothGatt?,
    private var receiverRegistered: Boolean) {

    fun run() {
        GizLog.logger.d("[BLE-TRACE][${mac}] connectAsync() job finally: cleanup")
        // The streams are cleared only if no newer attempt has started; for example, a job with
        // generation 3 finishing after connectGeneration became 4 leaves them alone and cannot
        // mark the newer connection offline.
        if (generation == handler.connectGeneration) {
            handler.isModuleLoginStream.value = false
            handler.isServiceAvailableStream.value = false
            handler.isConnectToModuleStream.value = false
        }
        // With a null GATT handle, isConnectGatt, the receiver and the handle are all left
        // untouched.
        localGatt?.run {
            handler.isConnectGatt = false
            if (receiverRegistered) {
                try {
                    handler.applicationContext.unregisterReceiver(handler.broadcastReceiver)
                } catch (e: Exception) {
                    GizLog.logger.e("[${mac}] unregisterReceiver failed: ${e.message}")
                }
                receiverRegistered = false
            }
            GizLog.logger.d("[BLE-TRACE][${mac}] finally: calling gatt.disconnect() & close()")
            // Failures from disconnect or close are logged and swallowed so the cleanup still
            // completes.
            try {
                disconnect()
                close()
            } catch (e: Exception) {
                GizLog.logger.e("[${mac}] gatt close failed: ${e.message}")
            }
        }
    }
}
