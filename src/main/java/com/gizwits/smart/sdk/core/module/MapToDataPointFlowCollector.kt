/*
 * Decodes each incoming command and emits a pair of the command and its decoded data point
 * downstream.
 */
package com.gizwits.smart.sdk.core.module

import android.util.Base64

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.parser.DecodeDataPointResponse
import com.gizwits.smart.sdk.parser.GizCommandParser

import kotlinx.coroutines.flow.FlowCollector

internal class MapToDataPointFlowCollector(private val collector: FlowCollector<Pair<DataPointStateCommand, DecodeDataPointResponse>>, private val handler: GizBaseDeviceHandler) : FlowCollector<DataPointStateCommand> {

    override suspend fun emit(value: DataPointStateCommand) {
        // A non-null result from checkParameters is thrown, which aborts the whole collection.
        value.checkParameters()?.let { throw it }
        val data = Base64.decode(value.data, Base64.NO_WRAP)
        // This throws if the device has no data point config text or if that value is not a
        // String.
        val textConfig = handler.associatedDevice[DeviceAttribute.DataPointConfigText]!! as String
        collector.emit(Pair(value, GizCommandParser.decodeDataPoint(data, textConfig)))
    }
}
