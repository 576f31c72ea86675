package com.gizwits.smart.sdk

import io.sentry.Sentry as SentryClient

/**
 * 错误上报：经 Sentry Java SDK 把 SDK 内部异常及附加信息报给错误收集服务
 *
 * The service's DSN is the setting `sentry.dsn` (a system property); with none set, reporting is off.
 */
object Sentry {

    /**
     * Starts the client on first use when a DSN is set; true when reporting is on.
     */
    @Synchronized
    internal fun ensureStarted(): Boolean {
        if (SentryClient.isEnabled()) return true
        val dsn = System.getProperty("sentry.dsn")?.takeIf { it.isNotEmpty() } ?: return false
        SentryClient.init { options -> options.dsn = dsn }
        return SentryClient.isEnabled()
    }

    /**
     * Reports [e] with [extras] attached to its event.
     */
    fun sendSentryError(e: Throwable, extras: Map<String, Any?>) {
        if (!ensureStarted()) return
        SentryClient.captureException(e) { scope ->
            extras.forEach { (key, value) -> scope.setExtra(key, value.toString()) }
        }
    }
}
