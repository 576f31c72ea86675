/*
 * Packs the parser's request into raw data and writes it through the handler.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.BaseParser

/**
 * 发送网络数据
 * @param parser 数据包，请求协议的参数
 */
@Throws(GizCtrlException::class)
internal suspend fun GizBaseDeviceHandler.writeCommandWithCallbackSend(parser: BaseParser) {
    val data = parser.packRawData
    val error = writeData(data)
    // A non-null value from writeData is the write error.
    if (error != null) {
        throw error
    }
}
