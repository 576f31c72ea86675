/*
 * Sends the firmware-upgrade completion command with payload 0x01, and maps the status byte of the
 * device's reply to success or an OTA error.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.extend.toRealUInt

class OTAComplateV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x25

    var isSuccess: Boolean = false
    var error: GizOTAException? = null

    override fun parse(data: ByteArray): OTAComplateV5 {
        // Replies under five bytes are ignored, which leaves isSuccess false and error null.
        if (data.size < 5) return this
        super.parse(data)
        // For example, status 2 reports a CRC32 error, and any value above 2 maps to the generic
        // error.
        when (payload[0].toRealUInt()) {
            0u -> {
                isSuccess = true
            }
            1u -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            }
            2u -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            }
            else -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTHERWISE
            }
        }
        return this
    }

    fun pack(sn: UInt): BaseParserV5 {
        return super.pack(cmd.toByte(), sn, byteArrayOf(0x01))
    }
}
