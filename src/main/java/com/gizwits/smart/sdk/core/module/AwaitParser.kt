/*
 * Suspends until the device's command stream yields its first element matching the given extra
 * commands, mapped to the requested parser type as a Result. Reaching the deadline gives a
 * GIZ_SDK_REQUEST_TIMEOUT failure, and errors raised by the stream pass through unchanged.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.BaseParser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 异步等待结果返回，当超时时间未收到数据，则返回一个超时失败结果 [GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT]
 *
 * @param timeoutInMillis 超时时间，在超时时间内未返回任何数据
 * @param [extraResponseCommands] 回执指令
 */
internal suspend fun GizBaseDeviceHandler.awaitParser(
    timeoutInMillis: Long,
    vararg extraResponseCommands: Int,
    classOfT: Class<out BaseParser>
): Result<BaseParser> {
    val responseResult = withTimeoutOrNull(timeoutInMillis) {
        runCatching { // 仅接收一次数据
            receiveCommandStream()
                .filterDeviceCommand(*extraResponseCommands)
                .mapToDeviceParser(classOfT)
                .first()
        }.getOrElse {
            // A CancellationException is turned into the same timeout failure instead of being
            // rethrown, so the caller gets a failure value.
            if (it is CancellationException) {
                Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
            } else {
                Result.failure(it)
            }
        }
    } ?: return Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
    if (responseResult.isFailure) {
        return responseResult
    }
    return Result.success(responseResult.getOrThrow())
}
