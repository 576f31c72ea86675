package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

internal class PreOTAParser : BaseParser() {
    var error: GizOTAException? = null
    var state = State.PK_ERROR
    var processedLen = 0L
    var processedCrc32 = ""
    var packageMaxLen = 20
    override var cmd = 0x43
    override fun parse(data: ByteArray): PreOTAParser {
        super.parse(data)
        // An unknown status byte falls back to PK_ERROR, so it is reported as an invalid product
        // key.
        val state = State.values().firstOrNull {
            it.value == this.content[0].toByte()
        } ?: State.PK_ERROR
        this.state = state
        when (state) {
            State.PK_ERROR -> error = GizOTAException.GIZ_SITE_PRODUCTKEY_INVALID
            State.VERSION_IS_LOWER -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW
            State.SIZE_EXCEEDS_RANGE -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED
            else -> { }
        }
        // Content layout: status at 0, processed length in 1–4, a CRC32 in 5–8 kept as hex text,
        // maximum chunk length in 9–10; fewer than 11 entries throws.
        this.processedLen = bytesToLong(this.content.subList(1, 5))
        this.processedCrc32 = bytesToHexString(this.content.subList(5, 9).toByteArray())
        this.packageMaxLen = bytesToInt(this.content.subList(9, 11))
        return this
    }

    fun pack(pk: String, softVer: String, md5: ByteArray, fileLen: Long, crc32: ByteArray): BaseParser {
        val length = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        //加入cmd
        val cmdData = byteArrayOf(0x00.toByte(), cmd.toByte())
        //加入flag
        val flag = byteArrayOf(0x00.toByte())
        val pKData = pk.toByteArray(Charsets.UTF_8)
        val pKDataLen = pk.length
        val softVersionByte =
            fillString(softVer, 8).toByteArray(Charsets.UTF_8)
        // File length 4096 gives hex text "1000", widened to 8 characters before conversion to
        // bytes.
        val fileLenString = fillString(fileLen.toString(16), 8)
        val fileLenByte = hexStringToByteArray(fileLenString)
        // Order: flag, 00 and cmd, key length byte, key, 8-character version, md5, file length,
        // crc32.
        val pack =
            flag + cmdData + byteArrayOf(pKDataLen.toByte()) + pKData + softVersionByte + md5 + fileLenByte + crc32
        packRawData = length + getVariableLength(pack.toList()).toByteArray() + pack
        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0), PK_ERROR(1), VERSION_IS_LOWER(2), SIZE_EXCEEDS_RANGE(3);
    }

}
