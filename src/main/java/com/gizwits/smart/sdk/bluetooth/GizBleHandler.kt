/*
 * Routes BLE scanning to GizBluetoothModuleFactory; starting and stopping a scan stay internal,
 * while the discovered device list is exposed publicly as a Flow.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager

import kotlinx.coroutines.flow.Flow

internal fun GizSDKManager.startBleScan() {
    GizBluetoothModuleFactory.startScan()
}

internal fun GizSDKManager.stopBleScan() {
    GizBluetoothModuleFactory.stopScan()
}

fun GizSDKManager.subscribeBluetoothDeviceList(): Flow<List<GizDevice>> {
    return GizBluetoothModuleFactory.bluetoothDeviceListStream()
}
