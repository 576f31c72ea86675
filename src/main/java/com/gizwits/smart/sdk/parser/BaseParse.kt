/*
 * Returns the inclusive view bytes[start..end], or null when either index is past the end or start
 * exceeds end.
 */
package com.gizwits.smart.sdk.parser

fun splitBytesToArray(start: Int, end: Int, bytes: MutableList<Byte>): MutableList<Byte>? {
    val length = bytes.size
    if (start >= length || end >= length) return null
    if (start > end) return null
    return bytes.subList(start, end + 1)
}
