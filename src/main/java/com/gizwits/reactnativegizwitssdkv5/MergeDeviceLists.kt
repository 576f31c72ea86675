/*
 * Merges the bound, BLE and LAN device lists into one list without duplicates.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice

internal fun mergeDeviceLists(boundDevices: List<GizDevice>, bleDevices: List<GizDevice>, lanDevices: List<GizDevice>): List<GizDevice>{
    // distinct keeps the first of equal devices, so a bound entry wins over BLE, and BLE over LAN.
    return listOf(boundDevices, bleDevices, lanDevices).flatten().distinct()
}
