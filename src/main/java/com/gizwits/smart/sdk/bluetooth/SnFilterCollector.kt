/*
 * Filters byte frames by their sn value and emits only those listed in sns. CommandUnpacker reads
 * the first field of each frame and passes it to SnSetter. On a parse failure, the frame is
 * reported in hex and dropped.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class SnFilterCollector<T>(private val collector: FlowCollector<T>, private val sns: IntArray) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val raw = value as ByteArray
        val command = Ref.ObjectRef<Int>()
        // Frames that cannot be parsed are dropped as well
        var shouldIgnore = true
        try {
            CommandUnpacker(raw).unpackAsInt(1, SnSetter(command))
            // Matching uses the masked value, so frames starting with 0x25 or 0x05 both match sn
            // 5.
            if (command.element != null && command.element in sns) {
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
