/*
 * Logs every uncaught crash and reports to Sentry only those whose stack trace contains the SDK
 * package name. It then hands every crash on to the default handler that was in place when this
 * one was built.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.log.GizLog

/**
 * 自定义全局未捕获异常处理类,SDK内部异常上报Sentry,之后交给默认处理器
 */
internal class CustomUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    /**
     * Read once at construction; if it is null, the crash stops here after logging.
     */
    private val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (e.stackTraceToString().contains("com.gizwits.smart")) {
            GizLog.logger.e("SDK CRASH：${e.localizedMessage}")
            //给Sentry发错误信息
            sendSentryError(e, mapOf())
        } else {
            GizLog.logger.e("APP CRASH：${e.localizedMessage}")
        }
        defaultUncaughtExceptionHandler?.uncaughtException(t, e)
    }

}
