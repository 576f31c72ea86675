package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

class OtaCompleteParser : BaseParser() {
    var error: GizOTAException? = null
    var state: State = State.SUCCESS
    override var cmd = 0x50
    override fun parse(data: ByteArray): OtaCompleteParser {
        super.parse(data)
        // Reads only content entry 0; a byte outside 0–4 becomes OTHER.
        val state = State.values().firstOrNull {
            it.value == this.content[0].toByte()
        } ?: State.OTHER
        this.state = state
        // SUCCESS sets no error; on a fresh parser error stays null.
        when (state) {
            State.LENGTH_ERROR -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            State.CRC_FAILURE -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            State.CANCELLED -> error = GizOTAException.GIZ_SDK_OTA_DEVICE_CANCEL
            State.OTHER -> error = GizOTAException.GIZ_SDK_OTHERWISE
            else -> { }
        }
        return this
    }

    fun pack(): BaseParser {
        // Header, length, flag 0, cmd 0x0050, then 01 as the V5 counterpart sends.
        val pack = byteArrayOf(0x00, 0x00, cmd.toByte(), 0x01)
        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03) + getVariableLength(pack.toList()) + pack
        return this
    }

    /**
     * Each value is the result byte the device sends in content entry 0.
     */
    enum class State(val value: Byte) {
        SUCCESS(0),
        LENGTH_ERROR(1),
        CRC_FAILURE(2),
        CANCELLED(3),
        OTHER(4);
    }

}
