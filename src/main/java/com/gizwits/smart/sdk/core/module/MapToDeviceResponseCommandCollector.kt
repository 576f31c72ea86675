/*
 * Adapts a byte-array flow collector: it decodes each received payload with GizCommandParser into
 * a Result for classOfT and passes it downstream.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.GizCommandParser

import kotlinx.coroutines.flow.FlowCollector

class MapToDeviceResponseCommandCollector<T>(
    private val collector: FlowCollector<Result<T>>,
    private val classOfT: Class<*>) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        collector.emit(GizCommandParser.decodeResponseCommand<T>(value, classOfT))
    }
}
