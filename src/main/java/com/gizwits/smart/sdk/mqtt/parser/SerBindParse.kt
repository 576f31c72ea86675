/*
 * Decodes a bind notice from content: the first byte as a flag, then a string read by
 * parseLenStringFormat from index 1.
 */
package com.gizwits.smart.sdk.mqtt.parser

import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.DecodeType

class SerBindParse : BaseParser() {

    var isBind = true
    var did = ""

    override fun parse(data: ByteArray): SerBindParse {
        super.parse(data)
        // Only exactly 0x01 counts as bound; any other first byte sets isBind to false.
        isBind = content[0] == 0x1.toByte()
        did = parseLenStringFormat(index = 1, DecodeType.ASCII).first
        return this
    }
}
