/*
 * Adds bound-device subscription, query and refresh calls to GizSDKManager as extensions that
 * forward straight to GizMqttModuleFactory. Only the refresh call adds a debug log first.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.log.GizLog

/**
 *  Subscribe to bind events and bound device list changes
 */
fun GizSDKManager.subscribeBindEvent() = GizMqttModuleFactory.subscribeBindEvent()
fun GizSDKManager.subscribeBoundDeviceList() = GizMqttModuleFactory.subscribeBoundDeviceList()

suspend fun GizSDKManager.queryBoundDevices() = GizMqttModuleFactory.queryBoundDevices()
fun GizSDKManager.refreshBoundDeviceList() {
    GizLog.logger.d("refreshBoundDeviceList")
    GizMqttModuleFactory.refreshBoundDeviceList()
}
