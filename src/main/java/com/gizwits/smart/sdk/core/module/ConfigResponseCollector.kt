/*
 * Parses each raw configuration frame with BaseParser and turns recognised commands into
 * ProvideWiFiCredentialsEvent callbacks. Commands 2 and 257 signal that the credentials were
 * received, and command 64 carries the router connection result in its first content byte. Other
 * commands are ignored. An exception from parsing or from the handler is logged and swallowed, so
 * collection keeps going.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.GizWiFiErrorReason
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.parser.BaseParser

import kotlinx.coroutines.flow.FlowCollector

/**
 * 设备配网结果收集器
 */
internal class ConfigResponseCollector(
    private val eventHandler: (ProvideWiFiCredentialsEvent) -> Unit
) : FlowCollector<ByteArray> {
    override suspend fun emit(rawData: ByteArray) {
        GizLog.logger.i("Config monitor received rawData: ${rawData.toHexString()}")
        try {
            val parser = BaseParser()
            parser.parse(rawData)
            GizLog.logger.i("Config monitor received cmd: 0x${parser.cmd.toString(16)}")

            when (parser.cmd) {
                2, 257 -> {
                    eventHandler(ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS)
                }

                // 设备连接路由器结果
                64 -> {
                    // A 64 frame with an empty payload sends no event.
                    if (parser.content.isNotEmpty()) {
                        // The byte is masked to be read as unsigned, so 0xFF gives 255 rather than
                        // -1.
                        val errorCode = parser.content[0].toInt() and 0xFF
                        val message = if (errorCode == 0) {
                            "设备连接路由器成功"
                        } else {
                            // A code that GizWiFiErrorReason does not know falls back to a message
                            // holding the raw number; for example, 7 gives 连接失败（错误码：7）.
                            GizWiFiErrorReason.fromCode(errorCode)?.userFriendlyMessage
                                ?: "连接失败（错误码：$errorCode）"
                        }
                        if (errorCode == 0) {
                            GizLog.logger.i("设备连接路由器成功")
                        } else {
                            GizLog.logger.w("设备连接路由器失败: errorCode=$errorCode, message=$message")
                        }
                        eventHandler(
                            ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT(
                                errorCode,
                                message
                            )
                        )
                    }
                }

                else -> Unit
            }
        } catch (e: Exception) {
            GizLog.logger.e(e, "Parse config response error")
        }
    }
}
