/*
 * Filters a stream of byte frames so only frames whose command field is in commands pass
 * downstream. CommandUnpacker reads each frame, and CommandSetter captures the command value into
 * a reference cell. A parse error is reported together with the frame in hex.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class CommandFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val commands: IntArray
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val raw = value as ByteArray
        val command = Ref.ObjectRef<Int>()
        // Frames that cannot be parsed are dropped as well
        var shouldIgnore = true
        try {
            // The value from the first read is discarded. The second read goes through
            // CommandSetter, so only its low seven bits are compared.
            CommandUnpacker(raw).unpackAsInt(1).unpackAsInt(1, CommandSetter(command))
            if (command.element != null && command.element in commands) {
                shouldIgnore = false
            }
        } catch (e: Exception) {
            val data = mapOf("rawData" to raw.toHexString())
            sendSentryError(e, data)
        }
        if (shouldIgnore) return
        collector.emit(value)
    }


}
