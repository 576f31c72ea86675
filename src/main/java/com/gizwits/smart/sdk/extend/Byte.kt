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

/**
 * 字节数组转为小写十六进制字符串
 */
fun ByteArray.toHexString(): String {
    return this.joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
}
