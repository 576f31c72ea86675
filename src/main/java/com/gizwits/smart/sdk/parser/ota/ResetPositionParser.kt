package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class ResetPositionParser : BaseParser() {
    override var cmd = 0x45
    fun pack(position: Long): BaseParser {
        var result = byteArrayOf()
        val positionString = fillString(position.toString(16), 8)
        val positionByteArray = hexStringToByteArray(positionString)
        result += positionByteArray
        packRawData = result
        return this
    }

}
