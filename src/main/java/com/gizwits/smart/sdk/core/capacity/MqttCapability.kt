/*
 * Extends BaseCapability with an MQTT module profile, which can be read directly or observed as a
 * nullable StateFlow.
 */
package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.GizMQTTModuleProfile

import kotlinx.coroutines.flow.StateFlow

/**
 * MQTT能力
 */
interface MqttCapability : BaseCapability {
    fun subscribeModuleProfile(): StateFlow<GizMQTTModuleProfile?>
    val moduleProfile: GizMQTTModuleProfile?
}
