/*
 * Extends BaseCapability with a local-network module profile, which can be read directly or
 * observed as a nullable StateFlow.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizLanModuleProfile

import kotlinx.coroutines.flow.StateFlow

/**
 * 局域网能力
 */
interface LanCapability : BaseCapability {
    fun subscribeModuleProfile(): StateFlow<GizLanModuleProfile?>
    val moduleProfile: GizLanModuleProfile?
}
