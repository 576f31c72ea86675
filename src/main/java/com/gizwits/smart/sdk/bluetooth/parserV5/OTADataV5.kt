/*
 * Frames firmware chunks for upload and decodes the device's acknowledgement. The first byte of
 * each frame packs the frame index and the total count into nibbles, followed by the data
 * zero-padded to 128 bytes. The reply carries the same nibble byte plus a 32-bit big-endian count
 * of bytes received.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.toRealUInt

class OTADataV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = 0x2F

    var frameNumber: UInt = 0u
    var totalFrames: UInt = 0u
    var receivedDataLength: UInt = 0u

    override fun parse(data: ByteArray): OTADataV5 {
        // Replies under six bytes leave all three fields at zero.
        if (data.size < 6) return this
        super.parse(data)
        frameNumber = payload[0].toRealUInt() and 0x0Fu
        totalFrames = payload[0].toRealUInt() shr 4
        receivedDataLength =
            (payload[1].toRealUInt() shl 24) or (payload[2].toRealUInt() shl 16) or (payload[3].toRealUInt() shl 8) or payload[4].toRealUInt()
        return this
    }

    fun pack(
        sn: UInt,
        frameIndex: Int,
        totalFrameLen: Int,
        payloadData: ByteArray
    ): BaseParserV5 {
        return super.pack(cmd.toByte(), sn, createPayloadData(frameIndex, totalFrameLen, payloadData))
    }

    private fun createPayloadData(
        frameIndex: Int,
        totalFrameLen: Int,
        payload: ByteArray
    ): ByteArray {
        val frameIndexBits = frameIndex and 0x0F
        // The total is stored minus one, so 1 to 16 frames fit the high nibble; for example, index
        // 3 of 5 frames gives 0x43.
        val totalFrameLenBits = ((totalFrameLen - 1) and 0x0F shl 4)
        val byte0 = (frameIndexBits or totalFrameLenBits).toByte()

        val payloadBytes = payload.toMutableList()
        // Chunks of 128 bytes or more get no padding, because the range is then empty.
        val padding = 128 - payloadBytes.size
        for (i in 0 until padding) {
            payloadBytes += 0x00.toByte()
        }

        return byteArrayOf(byte0) + payloadBytes.toByteArray()
    }
}
