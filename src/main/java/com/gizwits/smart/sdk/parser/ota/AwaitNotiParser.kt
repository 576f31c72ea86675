/*
 * Reads the status reply for command 0x51 and builds an empty request.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class AwaitNotiParser : BaseParser() {
    var state = 0
    override var cmd = 0x51
    override fun parse(data: ByteArray): AwaitNotiParser {
        super.parse(data)
        // Only the first content entry is read; empty content throws.
        state = content[0].toByte().toInt()
        return this
    }

    fun pack(): BaseParser {
        packRawData = byteArrayOf()
        return this
    }

}
