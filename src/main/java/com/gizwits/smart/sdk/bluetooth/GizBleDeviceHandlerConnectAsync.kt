/*
 * Runs one BLE connection attempt for a GizBleDeviceHandler. It cancels the previous attempt and
 * waits for it, then waits for the module profile, pauses while the device is still connecting,
 * and opens GATT. Next it registers an adapter-state receiver and drives ConnectAsyncAuthLoop from
 * the combined GATT-connected and service-available streams. ConnectAsyncCleanup always runs
 * afterwards. It receives the gatt handle, the receiver flag and myGeneration.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

internal suspend fun GizBleDeviceHandler.connectAsync(
    mac: String,
    lastConnectModuleJob: Job?,
    myGeneration: Int
) {
    GizLog.logger.d("[BLE-TRACE][$mac] connectAsync() job started")
    val asyncT0 = System.currentTimeMillis()

    // These are declared outside the try so the finally block can see how far setup got. Null or
    // false means that step never happened.
    var gatt: BluetoothGatt? = null
    var receiverRegistered = false
    try {
        // cancel last connect action
        GizLog.logger.d("[BLE-TRACE][$mac] Step1: cancelAndJoin lastConnectModuleJob")
        // cancelAndJoin also waits for the old job's finally block to finish, so its cleanup
        // completes before this attempt touches the device.
        lastConnectModuleJob?.cancelAndJoin()
        GizLog.logger.d("[BLE-TRACE][$mac] Step1 done: took ${System.currentTimeMillis() - asyncT0}ms")

        GizLog.logger.d("[BLE-TRACE][$mac] Step2: wait moduleProfileStream... (current value: ${moduleProfileStream.value?.protocolVersion})")
        val t2 = System.currentTimeMillis()
        // Suspends until the profile stream holds a value that ConnectAsyncProfileCheck accepts.
        waitUntil(moduleProfileStream, ConnectAsyncProfileCheck())
        val t3 = System.currentTimeMillis()
        GizLog.logger.d("[BLE-TRACE][$mac] Step2: moduleProfileStream ready, version=${moduleProfileStream.value?.protocolVersion}, took ${t3 - t2}ms (total: ${t3 - asyncT0}ms)")

        // If device state is STATE_CONNECTING, wait 1000ms
        val t4 = System.currentTimeMillis()
        val deviceState =
            bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)
        // Only STATE_CONNECTING adds a wait, and any other state proceeds at once. In that case
        // the delay before connectGatt is 1000 + 200 = 1200 ms.
        if (deviceState == BluetoothProfile.STATE_CONNECTING) {
            GizLog.logger.d("[BLE-TRACE][$mac] Step3: device is STATE_CONNECTING, wait 1000ms...")
            delay(1000)
        } else {
            GizLog.logger.d("[BLE-TRACE][$mac] Step3: device state=$deviceState (DISCONNECTED), continue")
        }
        GizLog.logger.d("[BLE-TRACE][$mac] Step3 done: took ${System.currentTimeMillis() - t4}ms (total: ${System.currentTimeMillis() - asyncT0}ms)")

        val t5 = System.currentTimeMillis()
        delay(200)
        GizLog.logger.d("[BLE-TRACE][$mac] Step4 done: waited 200ms, total elapsed since job start: ${System.currentTimeMillis() - asyncT0}ms")

        GizLog.logger.d("[BLE-TRACE][$mac] Step5: calling connectGatt()...")
        val t6 = System.currentTimeMillis()
        gatt = connectGatt()

        // Returning here still runs the finally block, with gatt null and receiverRegistered
        // false.
        if (gatt == null) {
            GizLog.logger.e("[$mac] connectGatt() returned null")
            return
        } else {
            bluetoothGatt = gatt
            GizLog.logger.d("[BLE-TRACE][$mac] Step5: connectGatt() success, gatt=$gatt, total elapsed: ${System.currentTimeMillis() - asyncT0}ms")
        }


        // Get ready to connect to module
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // On API 33 and later, registerReceiver needs an export flag. RECEIVER_EXPORTED lets the
        // system's ACTION_STATE_CHANGED broadcast reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                broadcastReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            applicationContext.registerReceiver(broadcastReceiver, intentFilter)
        }
        // The flag is set right after registration, so cleanup learns of the receiver even if a
        // later step throws.
        receiverRegistered = true
        isConnectGatt = true

        GizLog.logger.d("[BLE-TRACE][$mac] Step5: broadcastReceiver registered, isConnectGatt=true")
        // The collect call suspends this function until the combined flow ends or the job is
        // cancelled.
        GizLog.logger.d("[BLE-TRACE][$mac] Step6: subscribe status and wait for GATT connected + serviceAvailable...")
        // Wait for the GATT connection and the service availability
        combineTransformLatest<Boolean, Boolean, Unit>(isConnectToModuleStream, isServiceAvailableStream) { isGattConnected, isServiceAvailable ->
            ConnectAsyncAuthLoop(mac, this@connectAsync).run(isGattConnected, isServiceAvailable)
        }.collect()
    } finally {
        // NonCancellable lets cleanup suspend even when this job was cancelled, for example by the
        // next attempt's cancelAndJoin.
        withContext(NonCancellable) {
            ConnectAsyncCleanup(mac, myGeneration, this@connectAsync, gatt, receiverRegistered).run()
        }
    }
}
