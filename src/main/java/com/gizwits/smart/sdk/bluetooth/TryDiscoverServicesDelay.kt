package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

internal class TryDiscoverServicesDelay(gatt: BluetoothGatt) {
    private val gatt: BluetoothGatt = gatt
    suspend fun run() {
        // Discovery starts 500 ms after run(); its boolean result is ignored.
        delay(500)
        gatt.discoverServices()
    }
}
