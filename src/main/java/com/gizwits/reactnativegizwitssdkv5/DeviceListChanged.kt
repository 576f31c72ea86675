package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice

/**
 * Stores the latest device list and notifies JS about the change.
 */
suspend fun RNGizSDKManagerModule.onDeviceListChanged(list: List<GizDevice>) {
    // The list is stored before the emit, so anything reading devices during the change event gets
    // the new list.
    RNGizSDKManagerModule.devices = list
    emitDeviceListChange()
}
