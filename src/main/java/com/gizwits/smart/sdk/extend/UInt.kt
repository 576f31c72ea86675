/*
 * Splits a UInt into four bytes, most significant first: 0x01020304 gives [1, 2, 3, 4].
 */
package com.gizwits.smart.sdk.extend

/**
 * UInt类型转4个byte的集合
 * @receiver UInt
 * @return [Byte]
 */
fun UInt.convertToBytes(): List<Byte> {
    val offsetList = listOf(24, 16, 8, 0)
    return offsetList.mapIndexed() { index, _ ->
        this.shr(offsetList[index]).toByte()
    }
}
