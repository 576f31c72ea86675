package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

/**
 * @Desc 发送指令，带有回复的
 * @Params [handler] 设备控制句柄
 * @Params [timeoutInMillis] 超时时长，单位：毫秒
 * @Params [deviceRequestCommand] 设备通信请求命令
 * @Params [extraResponseCommands] 备用响应命令码
 * @Params [classOfT] 返回的数据类型
 */
@Throws(GizCtrlException::class, GizParseException::class)
internal suspend fun <T : DeviceRequestCommand, C : DeviceResponseCommand> CoroutineScope.writeCommandWithCallback(
    handler: GizBaseDeviceHandler,
    deviceRequestCommand: T,
    timeoutInMillis: Long,
    extraResponseCommands: IntArray,
    classOfT: Class<C>
): Result<C> {
    /** 创建Deferred任务并发运行 */
    val response = async(start = CoroutineStart.UNDISPATCHED) {
        // UNDISPATCHED starts collecting replies before writeCommand sends the request, so an
        // early reply is already being watched for.
        writeCommandWithCallbackResponseDeferred(handler, timeoutInMillis, deviceRequestCommand, extraResponseCommands, classOfT)
    }
    /** 下发数据 */
    val writeError = handler.writeCommand(deviceRequestCommand)
    /** 单次发送数据异常 */
    if (writeError != null) {
        // No reply is awaited for a request that was not sent.
        response.cancel()
        return Result.failure(writeError)
    }
    /** 返回的异步请求数据结果 */
    return response.await()
}
