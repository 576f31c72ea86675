/*
 * Runs the reply wait under a timeout and folds every outcome into a Result. A timeout becomes
 * GIZ_SDK_REQUEST_TIMEOUT, and a failed wait is passed on unchanged. A reply whose parameter check
 * fails becomes a JSON parse failure, and any other reply is returned as success.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * @Desc 带超时等待设备回复
 * @Params [timeoutInMillis] 超时时长，单位：毫秒
 * @Params [deviceRequestCommand] 设备通信请求命令
 * @Params [extraResponseCommands] 备用响应命令码
 * @Params [classOfT] 返回的数据类型
 */
@Throws(GizCtrlException::class, GizParseException::class)
internal suspend fun <T : DeviceRequestCommand, C : DeviceResponseCommand> CoroutineScope.writeCommandWithCallbackResponseDeferred(
    handler: GizBaseDeviceHandler,
    timeoutInMillis: Long,
    deviceRequestCommand: T,
    extraResponseCommands: IntArray,
    classOfT: Class<C>
): Result<C> {
    // withTimeoutOrNull cancels the inner wait and yields null once the limit passes. For example,
    // with 3000 and no reply by 3 s, the result is null.
    val response = withTimeoutOrNull(timeoutInMillis) {
        /** 等待设备回复 */
        writeCommandWithCallbackResponseResult(handler, deviceRequestCommand, extraResponseCommands, classOfT)
    }
    /** 顶层请求数据超时 */
    if (response == null) {
        return Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
    }
    /** 网络请求失败 */
    if (response.isFailure) {
        // The original failure and its exception are kept as they are.
        return response
    }
    /** 获取的非空响应命令 */
    val command = response.getOrNull()!!
    /** Json解析异常 */
    if (command.checkParameters() != null) {
        // Any non-null value from checkParameters counts as invalid, and the value itself is
        // dropped.
        return Result.failure(GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED)
    }
    return Result.success(command)
}
