/*
 * Holds encoded data point bytes; isSuccess needs error code 0 and non-null bytes.
 */
package com.gizwits.smart.sdk.parser

class EncodeDataPointResponse(val errorCode: Int, val encodedDataPoint: ByteArray?) {
    constructor(errorCode: Int): this(errorCode, null)

    val isSuccess: Boolean
        get() = errorCode == 0 && encodedDataPoint != null
}
