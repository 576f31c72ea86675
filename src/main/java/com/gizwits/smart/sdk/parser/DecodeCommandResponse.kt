/*
 * Holds a decode result; isSuccess needs error code 0 and a non-null command string.
 */
package com.gizwits.smart.sdk.parser

class DecodeCommandResponse(val errorCode: Int, val decodedCommand: String?) {
    constructor(errorCode: Int): this(errorCode, null)

    val isSuccess: Boolean
        get() = errorCode == 0 && decodedCommand != null
}
