/*
 * Wraps a byte-array flow so that collecting it yields decoded Results, with upstream items routed
 * through MapToDeviceResponseCommandCollector.
 */
package com.gizwits.smart.sdk.core.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToDeviceResponseCommandFlow<out T>(
    private val flow: Flow<ByteArray>,
    private val classOfT: Class<*>
) : Flow<Result<T>> {
    override suspend fun collect(collector: FlowCollector<Result<T>>) {
        flow.collect(MapToDeviceResponseCommandCollector<T>(collector, classOfT))
    }
}
