/*
 * Suspends until the device sends back a reply of type C. The wait runs as a child async in the
 * caller's scope, and its result is returned through await, so any exception from the wait is
 * rethrown here.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

/**
 * @Desc 等待设备返回指定命令，带有超时控制
 * @Params [timeoutInMillis] 超时时间，单位：毫秒
 * @Params [handler] 设备控制句柄
 * @Params [extraResponseCommands] 备用响应命令码
 * @Params [classOfT] 返回的数据类型
 */
@Throws(GizCtrlException::class, GizParseException::class)
internal suspend inline fun <C : DeviceResponseCommand> CoroutineScope.waitCmdWithTimeout(
    timeoutInMillis: Long,
    handler: GizBaseDeviceHandler,
    extraResponseCommands: IntArray,
    classOfT: Class<C>
): C {
    // UNDISPATCHED runs the wait on the current thread up to its first suspension before await is
    // reached.
    return async(start = CoroutineStart.UNDISPATCHED) {
        /** 创建Deferred任务并发运行 */
        waitCmdResponseDeferred(timeoutInMillis, handler, extraResponseCommands, classOfT)
    }.await()
}
