/*
 * Waits 500 ms, then asks the GATT handle to discover services; the discovery result arrives
 * through the GATT callback, not here.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

internal class TryDiscoverServicesDelay(private val gatt: BluetoothGatt) {
    suspend fun run() {
        delay(500)
        gatt.discoverServices()
    }
}
