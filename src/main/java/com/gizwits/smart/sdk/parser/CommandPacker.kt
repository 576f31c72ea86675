/*
 * Builds byte messages as a chain of packer steps. Each pack* call wraps a new step that links
 * back to its caller through after, and the companion is the root that returns bytes unchanged.
 * pack() on the last step runs the steps from newest to oldest, each one prepending its bytes, so
 * the fields come out in call order. Example: packInt(1, 2).packBytes(5).pack() yields [5] first,
 * then [0, 1, 5].
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException
import kotlin.experimental.or
import kotlin.math.min

abstract class CommandPacker {
    companion object : CommandPacker() {
        override fun dispatchPacker(bytes: ByteArray): ByteArray {
            return onPack(bytes)
        }

        override fun onPack(bytes: ByteArray): ByteArray {
            return bytes
        }
    }
    /**
     * Set only by after; dispatching a step whose after was never called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var outerPacker: CommandPacker

    /**
     *  task : return onPack(bytes); 为了兼容跟节点 Companion
     */
    protected open fun dispatchPacker(bytes: ByteArray): ByteArray {
        return outerPacker.dispatchPacker(onPack(bytes))
    }

    protected abstract fun onPack(bytes: ByteArray): ByteArray

    /** 打包：可变长度前缀，每字节低7位表示长度，最高位为续位标志 */
    fun packMutableLength(): CommandPacker = beforeCommandPacker {
        var packedBytes = byteArrayOf()
        // Prefixes the size of everything packed by later calls, least significant 7-bit group
        // first; 300 bytes gives [0xAC, 0x02].
        var len = it.size
        do {
            var byte = (len and 0x7f).toByte()
            len = len ushr 7
            if(len > 0) byte = (byte or 0x80.toByte())
            packedBytes = packedBytes + byte
        }while (len > 0)
        packedBytes + it
    }

    /** 打包：bytes 原生数据、非序列化 payload 数据 定长字节数据 */
    fun packBytes(vararg bytes: Byte) = beforeCommandPacker {  bytes + it }


    /** 打包：Int 整形数据 大端 */
    fun packInt(value: Int, size: Int = 4): CommandPacker  = beforeCommandPacker  {
        if (size < 0) throw GizParseException.GIZ_SDK_JSON_PARSE_FAILED
        if (size == 0) return@beforeCommandPacker it
        // Big-endian into size bytes: packInt(0x0102, 3) gives [0x00, 0x01, 0x02]. Sizes above
        // four leave leading zeros, and sizes below four keep only the low bytes.
        val bytes = ByteArray(size)
        val intByteSize = 4
        for (i in 0 until min(size, intByteSize) ) {
            bytes[size - i - 1] = (value ushr (8 * i)).toByte()
        }
        bytes + it
    }

    /**
     * 用于封装打包透传
     **/
    fun packMutableString(sizeOfLength: Int, value: String): CommandPacker {
        val utf8String = value.encodeToByteArray()
        // Writes the UTF-8 byte count in sizeOfLength bytes, then the bytes.
        return packInt(utf8String.size, sizeOfLength)
            .packBytes(*utf8String)
    }

    fun pack() = dispatchPacker(byteArrayOf())

    fun after(packer: CommandPacker): CommandPacker {
        outerPacker = packer; return this
    }

    private fun beforeCommandPacker(packAction: (byteArray: ByteArray) -> ByteArray): CommandPacker =
        object : CommandPacker()  {
            override fun onPack(bytes: ByteArray): ByteArray {
                return packAction(bytes)
            }
        }.after(this)

}
