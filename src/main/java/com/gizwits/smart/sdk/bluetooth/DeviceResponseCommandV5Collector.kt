/*
 * Turns each raw frame into a Result by passing the frame and the target class to the handler's V5
 * response decoder, then emits that Result downstream.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.FlowCollector

class DeviceResponseCommandV5Collector<T>(
    private val collector: FlowCollector<Result<Any?>>,
    private val handler: GizBleDeviceHandler,
    private val classOfT: Class<*>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val raw = value as ByteArray
        val result: Result<Any?> = handler.decodeResponseCommandV5(raw, classOfT)
        collector.emit(result)
    }
}
