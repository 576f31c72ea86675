/*
 * Reads a binary command buffer from front to back. Each unpack step checks or decodes the leading
 * field and passes any value to its callback during the call. It then returns a new unpacker over
 * the bytes that follow, so steps chain in field order. A malformed field throws
 * GizParseException.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException
import java.nio.charset.Charset
import kotlin.experimental.and

class CommandUnpacker {
    private var bytes = byteArrayOf()

    constructor(bytes: ByteArray) {
        this.bytes = bytes
    }

    /**
     * Requires the buffer to start with exactly these bytes and drops them. An empty src matches
     * any buffer.
     */
    fun unpackEqualBytes(vararg src: Byte): CommandUnpacker {
        return unpack {
            if (it.size < src.size)
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            if (!it.copyOf(src.size).contentEquals(src))
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            it.copyOfRange(src.size, it.size)
        }
    }

    /**
     * Decodes a length of up to maxSize bytes, seven bits per byte with the low group first, where
     * a byte with a clear high bit ends the field. The value must equal the number of bytes left
     * after the field.
     */
    fun unpackAsMutableLength(maxSize: Int, onUnpack: (Int) -> Unit = {}): CommandUnpacker {
        return unpack {
            if (it.isEmpty() || maxSize < 1) {
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            }
            var value = 0
            var multiplication = 1
            var i = 0
            while (i < it.size && i < maxSize) {
                value += (it[i] and 0x7F) * multiplication
                multiplication = multiplication shl 7
                ++i

                // Example: 0x81 then 0x01 gives 1 + 1 * 128 = 129, so exactly 129 bytes must
                // follow.
                if (it[i - 1] and 0x7F.inv().toByte() == 0.toByte()) {
                    if (value != it.size - i) {
                        throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
                    }
                    onUnpack(value)
                    return@unpack it.copyOfRange(i, it.size)
                }
            }
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
    }

    /**
     * Reads size bytes as a big-endian value, so with size 4 a set top bit gives a negative Int.
     * Size 0 consumes nothing and skips the callback.
     */
    fun unpackAsInt(size: Int, onUnpack: (Int) -> Unit = {}): CommandUnpacker {
        return unpack {
            if (it.size < size || size < 0 || size > 4) {
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            }

            var value = 0
            for (i in 0 until size) {
                // Example: 0x01 0x02 gives (1 shl 8) or 2 = 258.
                value = (value shl 8) or (it[i].toInt() and 0xFF)
            }
            if (size != 0) {
                onUnpack(value)
            }

            it.copyOfRange(size, it.size)
        }
    }

    protected fun unpackAsString(size: Int, onUnpack: (String) -> Unit = {}): CommandUnpacker {
        return unpack {
            if (it.size < size) {
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            }

            val data = it.copyOf(size)
            onUnpack(String(data, Charset.defaultCharset()))
            it.copyOfRange(size, it.size)
        }
    }

    /**
     * The prefix callback has stored length before unpackAsString reads it, because each step runs
     * immediately. A zero-size prefix leaves length at 0.
     */
    protected fun unpackAsMutableString(sizeOfLength: Int, onUnpack: (String) -> Unit = {}): CommandUnpacker {
        var length = 0
        return unpackAsInt(sizeOfLength) {
            length = it
        }.unpackAsString(length, onUnpack)
    }

    protected fun unpackAsStringUntilNull(maxSize: Int = Int.MAX_VALUE, onUnpack: (String) -> Unit = {}): CommandUnpacker {
        return unpack {
            if (maxSize <= 0)
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED

            // An empty buffer yields "" with the input returned unchanged.
            if (it.isEmpty()) {
                onUnpack("")
                return@unpack it
            }

            // The first zero byte ends the string and is consumed. The text may be exactly maxSize
            // bytes long.
            val position = it.indexOf(0)
            if (position < 0 || position > maxSize) {
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            }

            val data = it.copyOf(position)
            onUnpack(String(data, Charset.defaultCharset()))
            it.copyOfRange(position + 1, it.size)
        }
    }

    /**
     * Leaves this instance unchanged, so the same unpacker can be read again from the same point.
     */
    private fun unpack(action: (byteArray: ByteArray) -> ByteArray): CommandUnpacker {
        return CommandUnpacker(action(bytes))
    }
}
