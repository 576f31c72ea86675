/*
 * Wraps an untyped flow so each collection passes its items through V5DataPointCollector, which
 * delivers JsonObject values downstream.
 */
package com.gizwits.smart.sdk.bluetooth

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToV5DataPointFlow(private val flow: Flow<Any>,private val handler: GizBleDeviceHandler) : Flow<JsonObject> {
    override suspend fun collect(collector: FlowCollector<JsonObject>){
        flow.collect(V5DataPointCollector(collector,handler))
    }
}
