package com.gizwits.smart.sdk.log

import android.content.Context
import android.util.Log
import com.gizwits.smart.sdk.Sentry
import com.gizwits.smart.sdk.exception.GizUserException
import io.sentry.Attachment
import io.sentry.UserFeedback
import io.sentry.Sentry as SentryClient
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SDK 日志：Timber 之上，调试时输出到 logcat，并始终写入应用存储中的日志文件
 */
object GizLog {

    /**
     * Every planted tree, in Timber's `%s` style: `d/i/w/e(message, vararg args)`, `e(throwable, message)`.
     */
    val logger: Timber.Tree = Timber.Forest

    /**
     * The SDK's log file, known once [initializeTimber] has run.
     */
    @Volatile
    internal var logFile: File? = null
        private set

    /**
     * Plants the trees again: logcat when [isDebug], the log file always. Safe to call more than once.
     */
    fun initializeTimber(isDebug: Boolean, context: Context) {
        val file = File(File(context.filesDir, "GizLog"), "gizsdk.log")
        logFile = file
        Timber.uprootAll()
        if (isDebug) {
            Timber.plant(Timber.DebugTree())
        }
        Timber.plant(FileTree(file))
    }

    /**
     * Sends one feedback report with [contact] and [content], and the log file when [uploadLog].
     * Fails when reporting is off or the report cannot be made.
     */
    fun userFeedback(uploadLog: Boolean, contact: String?, content: String?): Result<Unit> = runCatching {
        if (!Sentry.ensureStarted()) throw GizUserException.GIZ_SDK_OTHERWISE
        val file = logFile?.takeIf { uploadLog && it.exists() }
        val eventId = SentryClient.captureMessage("User feedback") { scope ->
            scope.setExtra("contact", contact ?: "")
            scope.setExtra("content", content ?: "")
            file?.let { scope.addAttachment(Attachment(it.path)) }
        }
        SentryClient.captureUserFeedback(UserFeedback(eventId).apply {
            name = contact
            comments = content
        })
        SentryClient.flush(5000)
    }

    /**
     * Deletes the SDK's log files.
     */
    fun cleanCache() {
        logFile?.parentFile?.deleteRecursively()
    }

    /**
     * Appends each line, with its time, level and tag, to [file].
     */
    private class FileTree(private val file: File) : Timber.Tree() {
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            val level = when (priority) {
                Log.VERBOSE -> "V"
                Log.DEBUG -> "D"
                Log.INFO -> "I"
                Log.WARN -> "W"
                else -> "E"
            }
            synchronized(this) {
                runCatching {
                    file.parentFile?.mkdirs()
                    file.appendText("${timeFormat.format(Date())} $level/${tag ?: "GizSDK"}: $message\n")
                }
            }
        }
    }
}
