/*
 * Holds a decode result; isSuccess needs error code 0 and a non-null data point string.
 */
package com.gizwits.smart.sdk.parser

class DecodeDataPointResponse(val errorCode: Int, val decodedDataPoint: String?) {
    constructor(errorCode: Int): this(errorCode, null)

    val isSuccess: Boolean
        get() = errorCode == 0 && decodedDataPoint != null
}
