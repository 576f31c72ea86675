/*
 * Decodes each raw byte payload with GizCommandParser.decodeResponseCommand into a Result for
 * classOfT and emits it to the wrapped downstream collector, one emission per payload.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.GizCommandParser

import kotlinx.coroutines.flow.FlowCollector

internal class MapToDeviceStateCommandCollector<T>(
    private val collector: FlowCollector<Result<T>>,
    private val classOfT: Class<*>
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        collector.emit(GizCommandParser.decodeResponseCommand<T>(value, classOfT))
    }
}
