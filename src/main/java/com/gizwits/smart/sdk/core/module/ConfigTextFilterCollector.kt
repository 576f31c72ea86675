/*
 * Forwards each byte array downstream only while the handler's device has a DataPointConfigText
 * attribute. The check runs again for every item, and items that fail it are dropped.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.DeviceAttribute

import kotlinx.coroutines.flow.FlowCollector

/**
 * 仅在设备配置了数据点配置文本时才向下游转发数据
 */
internal class ConfigTextFilterCollector(
    private val collector: FlowCollector<ByteArray>,
    private val handler: GizBaseDeviceHandler,
) : FlowCollector<ByteArray> {
    override suspend fun emit(data: ByteArray) {
        if (handler.associatedDevice.get(DeviceAttribute.DataPointConfigText) != null) {
            collector.emit(data)
        }
    }
}
