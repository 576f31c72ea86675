package com.gizwits.smart.sdk.parser

/**
 * Thin JNI bridge; every call runs in native code.
 */
object NativeCommandParser {

    init {
        // Runs on first access of this object; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("NativeCommandParser")
    }

    external fun decodeCommand(dataToDecode: ByteArray): DecodeCommandResponse

    external fun encodeCommand(dataToEncode: String): EncodeCommandResponse

    external fun encodeDataPoint(
        dataPointToEncode: String,
        dataPointConfiguration: String
    ): EncodeDataPointResponse

    external fun decodeDataPoint(
        dataPointToDecode: ByteArray,
        dataPointConfiguration: String
    ): DecodeDataPointResponse

    external fun getVersion(): String

}
