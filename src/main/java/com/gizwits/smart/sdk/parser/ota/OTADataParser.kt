package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class OTADataParser : BaseParser() {
    var packageNum = 0
    var state: State = State.OTHER
    override var cmd = 0x47
    override fun parse(data: ByteArray): OTADataParser {
        super.parse(data)
        // Content entries 0–1 hold the acknowledged package number and entry 2 the status; an
        // unknown status byte becomes OTHER.
        this.packageNum = bytesToInt(content.subList(0, 2))
        val state = State.values().firstOrNull {
            it.value == this.content[2].toByte()
        } ?: State.OTHER
        this.state = state
        return this
    }

    fun pack(data: ByteArray, packageNum: Int): BaseParser {
        val length = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        //加入flag
        val flag = byteArrayOf(0x00.toByte())
        val flagCmd = byteArrayOf(0x00.toByte(), cmd.toByte())
        // Package number 26 becomes hex text "1a", widened to 4 characters, then converted to
        // bytes.
        val packageNumString = fillString(packageNum.toString(16), 4)
        val packageNumData = hexStringToByteArray(packageNumString)
        val dataLengthString = fillString(data.size.toString(16), 4)
        val dataLength = hexStringToByteArray(dataLengthString)
        val crc16 = crc16modbus(data)
        // Order: flag, 00 and cmd, number, size, CRC over the chunk alone, then the chunk.
        val pack = flag + flagCmd + packageNumData + dataLength + crc16 + data
        packRawData = length + getVariableLength(pack.toList()) + pack
        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0),
        PACKAGE_NUMBER_EXCEPTION(1),
        LENGTH_MISMATCH(2),
        CRC_FAILURE(3),
        WAITING_TO_SEND(4),
        OTHER(5);
    }

}
