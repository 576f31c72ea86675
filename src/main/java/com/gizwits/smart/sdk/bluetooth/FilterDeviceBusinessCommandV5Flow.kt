/*
 * Wraps an upstream packet flow and re-emits only the packets whose business command is listed in
 * passThroughBusinessCommands. A packet that fails to parse is reported with its hex dump and
 * dropped, and collection of later packets goes on.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterDeviceBusinessCommandV5Flow(
    private val upstream: Flow<ByteArray>,
    private val passThroughBusinessCommands: IntArray
) : Flow<ByteArray> {


    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect {
            // This stays null if the unpacker never invokes the callback, and a null command drops
            // the packet.
            var businessCommand: Int? = null
            var hasPassed = false
            try {
                // The fifth field holds the business command
                CommandUnpacker(it).unpackAsInt(1)
                    .unpackAsInt(1)
                    .unpackAsInt(1)
                    .unpackAsInt(1)
                    .unpackAsInt(1) { value -> businessCommand = value }

                val command = businessCommand
                if (command != null && command in passThroughBusinessCommands) {
                    hasPassed = true
                }
            } catch (e: Exception) {
                // Catching here means one malformed packet cannot cancel the whole upstream
                // collection.
                sendSentryError(e, mapOf("rawData" to it.toHexString()))
            }
            // The emit sits outside the try, so exceptions thrown by the downstream collector
            // propagate and are not reported as parse errors.
            if (hasPassed) {
                collector.emit(it)
            }
        }
    }
}
