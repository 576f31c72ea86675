/*
 * Carries the OTA state check under cmd 0x22. pack sends the firmware type, a version, the
 * firmware length and a CRC32. parse reads whether the device allows the upgrade, how many bytes
 * were last transferred and a package count.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.convertToBytes
import com.gizwits.smart.sdk.extend.toRealUInt
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType

class CheckDeviceOtaStateV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x22

    var allowUpgrade: Boolean = false
    var lastTransferBytes: UInt = 0u
    var numTransmitPackages: UInt = 0u

    override fun parse(data: ByteArray): CheckDeviceOtaStateV5 {
        if (data.size < 6) return this
        super.parse(data)
        allowUpgrade = payload[0].toInt() == 1
        // The four bytes are read big-endian, so 00 00 01 00 gives 256.
        lastTransferBytes =
            ((payload[1].toRealUInt() shl 24) or (payload[2].toRealUInt() shl 16)
                    or (payload[3].toRealUInt() shl 8)
                    or payload[4].toRealUInt())
        // The count is the low nibble plus one, so 0x03 gives 4.
        numTransmitPackages = ((payload[5].toInt() and 0x0F) + 1).toUInt()
        return this
    }

    fun pack(
        sn: UInt, type: GizOTAFirmwareType, version: String, length: UInt, crc32: ByteArray,
    ): BaseParserV5 {
        val payload = createPayloadData(type, "1.1.1", length, crc32)
        return super.pack(cmd.toByte(), sn, payload)
    }

    private fun createPayloadData(
        type: GizOTAFirmwareType, version: String, firmwareLength: UInt, crc32: ByteArray,
    ): ByteArray {
        var result = byteArrayOf()
        // The first byte is 0 for Module and 1 for any other type.
        result += (if (type == GizOTAFirmwareType.Module) 0 else 1).toByte()
        val ver = version.split(".").mapNotNull { it.toIntOrNull() }
        // A version that does not parse to exactly three numbers gives an empty payload.
        if (ver.size != 3) return byteArrayOf()
        result += ver[0].toByte()
        result += ver[1].toByte()
        // The third version number takes two bytes, high byte first, so 300 becomes 0x01 0x2C.
        result += (ver[2] shr 8).toByte()
        result += ver[2].toByte()
        result += firmwareLength.convertToBytes()
        result += crc32
        result += 0.toByte()
        return result
    }
}
