package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class ResetPositionParser : BaseParser() {
    override var cmd = 0x45
    fun pack(position: Long): BaseParser {
        // Position 4096 gives hex text "1000", widened to 8 characters, then converted to bytes.
        val positionString = fillString(position.toString(16), 8)
        val positionByteArray = hexStringToByteArray(positionString)
        // Header, length, flag 0, cmd, then the position.
        val pack = byteArrayOf(0x00, 0x00, cmd.toByte()) + positionByteArray
        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03) + getVariableLength(pack.toList()) + pack
        return this
    }

}
