/*
 * A cold flow that turns each pair of command and decoded response into a JSON object, using the
 * handler's device configuration.
 */
package com.gizwits.smart.sdk.core.module

import com.google.gson.JsonObject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.parser.DecodeDataPointResponse

internal class MapToJsonFlow(private val source: Flow<Pair<DataPointStateCommand, DecodeDataPointResponse>>, private val handler: GizBaseDeviceHandler) : Flow<JsonObject> {

    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        source.collect(MapToJsonFlowCollector(collector, handler))
    }
}
