package com.gizwits.smart.sdk.extend

import java.nio.ByteBuffer

/**
 * 转为byte
 * @receiver Long
 * @return ByteArray
 */
fun Long.toByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
    // ByteBuffer is big-endian by default, so this gives 8 bytes, most significant first.
    buffer.putLong(this)
    return buffer.array()
}
