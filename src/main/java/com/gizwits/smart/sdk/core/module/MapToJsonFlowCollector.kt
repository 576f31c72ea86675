/*
 * Extracts data point values from each decoded response into a JSON object and emits it; a failed
 * decode or extraction is reported to Sentry and emitted as an empty object.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.DecodeDataPointResponse
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject

import kotlinx.coroutines.flow.FlowCollector

internal class MapToJsonFlowCollector(private val collector: FlowCollector<JsonObject>, private val handler: GizBaseDeviceHandler) : FlowCollector<Pair<DataPointStateCommand, DecodeDataPointResponse>> {

    override suspend fun emit(value: Pair<DataPointStateCommand, DecodeDataPointResponse>) {
        val (command, response) = value
        // Any failure is reported and replaced by an empty object
        val content = try {
            // An unsuccessful response throws whatever its errorCode is, and the catch below then
            // turns it into an empty object.
            if (!response.isSuccess) {
                if (response.errorCode != 0) {
                    throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                }
                throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
            }
            // getOrThrow rethrows a failed extraction so the catch handles it, and a missing
            // config text or decoded data point fails into the same catch.
            GizCommandParser.extractDataPoint(
                    handler.associatedDevice[DeviceAttribute.DataPointConfigText]!! as String,
                    response.decodedDataPoint!!,
                    command.serialNumber,
                    command.commandCode
            ).getOrThrow()
        } catch (e: Exception) {
            sendSentryError(e, emptyMap())
            JsonObject()
        }
        // This emit is outside the try, so exceptions raised downstream propagate rather than
        // being reported here.
        collector.emit(content)
    }
}
