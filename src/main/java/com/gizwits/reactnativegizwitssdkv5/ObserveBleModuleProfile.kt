/*
 * Watches BLE module-profile changes, debounced by 500 ms so a burst yields only its last value,
 * which goes to a BleModuleProfileCollector bound to this module.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import kotlinx.coroutines.flow.debounce

/**
 * 模组信息变更 → 刷新设备列表
 */
internal suspend fun RNGizSDKManagerModule.observeBleModuleProfile(dev: GizDevice) {
    dev.bleCapability.subscribeModuleProfile()
        .debounce(500)
        .collect(BleModuleProfileCollector(this))
}
