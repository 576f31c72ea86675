/*
 * When collected, decodes every upstream byte frame through DeviceResponseCommandV5Collector,
 * yielding one Result per frame in upstream order.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceResponseCommandV5Flow(
    private val upstream: Flow<ByteArray>,
    private val handler: GizBleDeviceHandler,
    private val classOfT: Class<*>,
) : Flow<Result<Any?>> {
    override suspend fun collect(collector: FlowCollector<Result<Any?>>) {
        upstream.collect(DeviceResponseCommandV5Collector(collector,handler,classOfT))
    }
}
