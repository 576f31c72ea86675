/*
 * Builds a read-status request whose payload lists the data points to read, encoded from the
 * configuration string and the attribute list.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonArray

class GetDeviceStatusParserV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x02

    fun pack(sn: UInt, dataPointConfig: String, attributes: JsonArray?): BaseParserV5 {
        val state = GizCommandParser.encodeReadDataPoint(dataPointConfig, attributes)
        // If encoding fails, the request still goes out, with an empty payload.
        if (state.isFailure) {
            return super.pack(cmd.toByte(), sn, byteArrayOf())
        }
        return super.pack(cmd.toByte(), sn, state.getOrThrow())
    }

    /**
     * The reply is not decoded; the object is returned unchanged.
     */
    override fun parse(data: ByteArray): GetDeviceStatusParserV5 {
        return this
    }
}
