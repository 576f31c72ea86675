package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.common.DeviceAttribute

import kotlinx.coroutines.flow.FlowCollector

class SubscribeDpFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val handler: GizBleDeviceHandler
) :
    FlowCollector<T> {
    // Only forwards data points once the device has a data point configuration.
    override suspend fun emit(value: T) {
        // Checked for each value. Values that arrive before the configuration exists are dropped,
        // not held.
        handler.associatedDevice.get(DeviceAttribute.DataPointConfigText)
            ?.also {
                collector.emit(value)
            }
    }
}
