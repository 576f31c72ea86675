/*
 * Waits for the first reply that matches the request. Received commands are filtered to the
 * expected codes, mapped to C, and the first one is taken, with all errors captured into a Result.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * @Desc 等待设备回复的命令
 * @Params [deviceRequestCommand] 设备通信请求命令
 * @Params [extraResponseCommands] 备用响应命令码
 * @Params [classOfT] 返回的数据类型
 */
@Throws(GizCtrlException::class, GizParseException::class)
internal suspend fun <T : DeviceRequestCommand, C : DeviceResponseCommand> CoroutineScope.writeCommandWithCallbackResponseResult(
    handler: GizBaseDeviceHandler,
    deviceRequestCommand: T,
    extraResponseCommands: IntArray,
    classOfT: Class<C>
): Result<C> {
    // On failure, onFailure returns from the whole function, so getOrThrow is only reached with a
    // success.
    return runCatching {
        /** 响应命令码为请求命令码加一 */
        val responseCommandId = deviceRequestCommand.commandCode + 1
        // The extra codes are spread as varargs and accepted alongside the computed code.
        val commands =
            handler.receiveCommandStream().filterDeviceCommand(responseCommandId, *extraResponseCommands)
        val responses = handler.mapToDeviceResponseCommand(commands, classOfT)
        // first suspends until one element arrives; if the stream ends empty it throws, and that
        // becomes a failure.
        responses.first()
    }.onFailure { e ->
        return if (e is CancellationException) {
            // Cancellation, such as from an enclosing timeout, is reported as a timeout failure
            // instead of being rethrown.
            Result.failure(Throwable(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT))
        } else {
            Result.failure(e)
        }
    }.getOrThrow()
}
