/*
 * Extends BaseCapability with a Bluetooth module profile, which can be read directly or observed
 * as a nullable StateFlow.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizBleModuleProfile

import kotlinx.coroutines.flow.StateFlow

/**
 * 蓝牙能力
 */
interface BleCapability : BaseCapability {
    fun subscribeModuleProfile(): StateFlow<GizBleModuleProfile?>
    val moduleProfile: GizBleModuleProfile?
}
