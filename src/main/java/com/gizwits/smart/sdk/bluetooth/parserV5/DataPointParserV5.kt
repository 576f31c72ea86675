/*
 * Converts data points to and from frames. parse decodes the payload against dataPointConfig
 * through GizCommandParser and stores the result as a JsonObject. It throws GizCtrlException when
 * decoding fails. pack encodes name-value pairs as a write payload and sends it under command
 * 0x02, not the class's 0x03.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject

class DataPointParserV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x03
    var dataPoint: JsonObject = JsonObject()
    fun parse(data: ByteArray, dataPointConfig: String): DataPointParserV5 {
        super.parse(data = data)
        val decodeResponse = GizCommandParser.decodeDataPoint(payload, dataPointConfig)
        if (!decodeResponse.isSuccess) {
            throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
        }
        val res = GizCommandParser.extractDataPoint(
            dataPointConfig,
            decodeResponse.decodedDataPoint!!,
            sn.toInt(),
            cmd
        )
        // getOrThrow passes on any extraction failure as an exception.
        dataPoint = res.getOrThrow()
        return this
    }

    fun pack(
        sn: UInt, dataPointConfig: String, vararg dps: Pair<String, Any>,
    ): BaseParserV5 {
        val decodeResponse = GizCommandParser.encodeWriteDataPoint(dataPointConfig, *dps)
        // If encoding fails the payload is empty, so pack builds no frames.
        val payload = if (decodeResponse.isFailure) byteArrayOf() else decodeResponse.getOrThrow()
        return super.pack(
            0x02, sn, payload
        )
    }
}
