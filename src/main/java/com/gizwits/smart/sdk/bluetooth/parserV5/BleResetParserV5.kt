/*
 * Reset frame with cmd 0x0A. pack sends a one-byte state, and parse reads the first payload byte
 * back into state.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

class BleResetParserV5(mtu: Int) : BaseParserV5(mtu) {

    override var cmd: Int = 0x0A
    var state: UInt = 0u

    override fun parse(data: ByteArray): BleResetParserV5 {
        super.parse(data)
        state = payload[0].toUInt()
        return this
    }

    fun pack(sn: UInt, state: Int): BaseParserV5 {
        return super.pack(cmd.toByte(), sn, byteArrayOf(state.toByte()))
    }
}
