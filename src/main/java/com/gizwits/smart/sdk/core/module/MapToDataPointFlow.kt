/*
 * A cold flow that pairs each command from the source with its decoded data point, using the
 * handler's device configuration.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.parser.DecodeDataPointResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToDataPointFlow(private val source: Flow<DataPointStateCommand>, private val handler: GizBaseDeviceHandler) : Flow<Pair<DataPointStateCommand, DecodeDataPointResponse>> {

    override suspend fun collect(collector: FlowCollector<Pair<DataPointStateCommand, DecodeDataPointResponse>>) {
        // Nothing runs until this flow is collected, and each collection collects the source
        // again.
        source.collect(MapToDataPointFlowCollector(collector, handler))
    }
}
