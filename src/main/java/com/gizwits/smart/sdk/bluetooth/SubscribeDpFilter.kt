/*
 * Wraps a byte-array flow so that each collection re-collects the upstream through
 * SubscribeDpFilterCollector, which drops values while the handler's device has no data point
 * configuration text.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeDpFilter(
    private val upstream: Flow<ByteArray>,
    private val handler: GizBleDeviceHandler
) : Flow<ByteArray> {

    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect(
            SubscribeDpFilterCollector(
                collector,
                handler
            )
        )
    }
}
