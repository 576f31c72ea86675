/*
 * Decodes an online-state message from content. It reads two strings in sequence, each starting at
 * the position the previous read returned, and then one status byte.
 */
package com.gizwits.smart.sdk.mqtt.parser

import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.DecodeType

class SerOnlineParse : BaseParser() {

    override var cmd: Int = 0x92
    var mac = ""
    var passcode = ""
    var isOnline: Boolean = true

    override fun parse(data: ByteArray): SerOnlineParse {
        super.parse(data)
        var pos = 0
        parseLenStringFormat(pos, DecodeType.ASCII).apply {
            mac = first
            pos = second
        }

        parseLenStringFormat(pos, DecodeType.ASCII).apply {
            passcode = first
            pos = second
        }

        // pos now points just past passcode; only 0x01 means online, and any other byte means
        // offline.
        isOnline = content[pos] == 0x1.toByte()

        return this
    }
}
