/*
 * Encodes and decodes frames that start with a four-byte header. parse reads sn, ver, cmd, seq,
 * frames and length from a received frame into fields. pack cuts an outgoing payload into pieces
 * sized to the mtu and builds one frame per piece through packUnit and combineSeq. Subclasses
 * override cmd and parse to read their own payload fields. The built frames are read back with
 * getByteArray.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.toRealUInt

open class BaseParserV5 {

    /*
    * sn: 操作序号
    * ver: 版本
    * cmd: 命令
    * seq: 当前包
    * frames: 总包
    * payload: 有效数据
     */
    @Transient
    var sn: UInt = 0u
    @Transient
    var ver: Int = 0
    @Transient
    open var cmd: Int = 0
    @Transient
    var seq: Int = 0
    @Transient
    var frames: Int = 0

    /*
    * 帧长度
     */
    @Transient
    var frameLength: Int = 0
    @Transient
    var payload: ByteArray = byteArrayOf()

    /*
    * 帧是否合法
     */
    @Transient
    var isLegal: Boolean = false
    @Transient
    var mtu: Int = 256
    @Transient
    var frameData: List<ByteArray> = listOf()

    constructor()

    constructor(mtu: Int) {
        this.mtu = mtu
    }

    open fun parse(data: ByteArray): BaseParserV5 {
        // A frame shorter than the header leaves every field unchanged and isLegal false.
        if (data.size < 4) return this
        try {
            // Header: byte 0 holds sn (bits 0-4) and ver (bits 5-6), byte 1 cmd without its top bit, byte 2 seq in the
            // low nibble and frames in the high nibble, byte 3 frame length.
            sn = data[0].toRealUInt() and 0b00011111u // 操作序号
            ver = (data[0].toInt() and 0b01100000) shr 5 // 版本
            cmd = (data[1].toInt() and 0x7F)
            seq = data[2].toInt() and 0b00001111 // 当前包
            frames = (data[2].toInt() and 0b11110000) shr 4 // 总包
            frameLength = data[3].toInt() // 帧长度
            payload = data.copyOfRange(4, data.size) // 有效数据
        } catch (e: Exception) {

        }
        isLegal = true
        return this
    }

    /**
     * Splitting 10 bytes with chunkSize 4 gives pieces of 4, 4 and 2 bytes, and an empty array
     * gives an empty list.
     */
    internal fun chunkArray(array: ByteArray, chunkSize: Int): List<ByteArray> {
        return (0 until array.size step chunkSize).map { index ->
            val endIndex = if (index + chunkSize < array.size) index + chunkSize else array.size
            array.copyOfRange(index, minOf(endIndex, array.size))
        }
    }

    internal fun packUnit(sn: Byte, cmd: Byte, payload: ByteArray, seq: Int, frames: Int):
            ByteArray {
        return byteArrayOf(
            sn,
            cmd,
            combineSeq(seq, frames),
            payload.size.toByte()
        ) + payload
    }

    private fun combineSeq(seq: Int, frames: Int): Byte {
        // seq and frames keep only their low four bits, so seq 2 with frames 3 becomes 0x32, and
        // at most 16 pieces get distinct numbers.
        return (seq and 0x0F or ((frames and 0x0F) shl 4)).toByte()
    }

    internal fun pack(cmd: Byte, sn: UInt, payload: ByteArray): BaseParserV5 {
        this.sn = sn
        this.cmd = cmd.toInt()
        // Four bytes of each frame go to the header, so the default mtu of 256 leaves 252 payload
        // bytes per frame.
        val chunkSize = mtu - 4
        val res = mutableListOf<ByteArray>()
        val chunkData = chunkArray(payload, chunkSize)
        // frames is sent as the index of the last piece, so three pieces go out as seq 0 to 2 with
        // frames 2, and an empty payload produces no frames.
        chunkData.forEachIndexed { index, it ->
            res.add(
                packUnit(
                    sn.toByte(), cmd, it, index, chunkData.size - 1
                )
            )
        }
        this.frameData = res
        return this
    }

    internal fun getByteArray(): List<ByteArray> {
        return frameData
    }
}
