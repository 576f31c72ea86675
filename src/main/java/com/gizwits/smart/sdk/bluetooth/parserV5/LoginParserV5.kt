/*
 * Sends a login request carrying the hex key as raw bytes, and reads whether the device accepted
 * it.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.hexToByteArray

class LoginParserV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x08

    var result = false

    override fun parse(data: ByteArray): LoginParserV5 {
        super.parse(data)
        // A first payload byte of zero means success.
        this.result = payload[0].toInt() == 0
        return this
    }

    fun pack(sn: UInt, bleKey: String): BaseParserV5 {
        return super.pack(cmd.toByte(), sn, bleKey.hexToByteArray())
    }
}
