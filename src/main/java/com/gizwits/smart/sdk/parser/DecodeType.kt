/*
 * Names two decode formats, ASCII and HEX, with integer values 0 and 1.
 */
package com.gizwits.smart.sdk.parser

enum class DecodeType(val value: Int) {
    ASCII(0),
    HEX(1);
}
