/*
 * Builds a Wi-Fi provisioning message: a fixed four-byte header, then the variable-length field
 * from BaseParser computed over the payload, then the payload itself.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.parser.BaseParser

import kotlin.text.Charsets

class WifiConfigParser : BaseParser() {
    fun pack(ssid: String, password: String, sn: Int): ByteArray {
        val ssidData: ByteArray = ssid.toByteArray(Charsets.UTF_8)
        val passwordData: ByteArray = password.toByteArray(Charsets.UTF_8)

        val snData: ByteArray = intTo4Bytes(sn)

        // Payload layout is one zero byte, bytes 0 1, the big-endian sequence number, then the
        // SSID and the password, each preceded by a two-byte big-endian length.
        var payload = byteArrayOf(0)
        payload += byteArrayOf(0, 1)
        payload += snData
        payload += intTo2Bytes(ssidData.size)
        payload += ssidData
        payload += intTo2Bytes(passwordData.size)
        payload += passwordData

        return byteArrayOf(0, 0, 0, 3) + getVariableLength(payload.toList()) + payload
    }

    override fun parse(data: ByteArray): WifiConfigParser {
        super.parse(data)
        return this
    }

    fun intTo4Bytes(value: Int): ByteArray {
        return ByteArray(4).apply {
            this[0] = (value shr 24).toByte()
            this[1] = (value shr 16).toByte()
            this[2] = (value shr 8).toByte()
            this[3] = value.toByte()
        }
    }

    /**
     * Keeps only the low 16 bits, big-endian; for example, a 4-byte SSID gives 00 04.
     */
    fun intTo2Bytes(value: Int): ByteArray {
        return ByteArray(2).apply {
            this[0] = (value shr 8).toByte()
            this[1] = value.toByte()
        }
    }
}
