/*
 * Holds encoded command bytes; isSuccess needs error code 0 and a non-null byte array.
 */
package com.gizwits.smart.sdk.parser

class EncodeCommandResponse(val errorCode: Int, val encodedCommand: ByteArray?) {
    constructor(errorCode: Int): this(errorCode, null)

    val isSuccess: Boolean
        get() = errorCode == 0 && encodedCommand != null
}
