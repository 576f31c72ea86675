package com.gizwits.smart.sdk.extend

/**
 * byte转为无符号值
 * @receiver Byte
 * @return UInt
 */
fun Byte.toRealUInt(): UInt {
    // Going through UByte avoids sign extension: byte -1 gives 255.
    return this.toUByte().toUInt()
}


/**
 * byte转为无符号值
 * @receiver Byte
 * @return ULong
 */
fun Byte.toRealULong(): ULong {
    return this.toUByte().toULong()
}
