/*
 * Wraps an upstream byte-frame flow so each collection passes frames through
 * CommandFilterCollector, which emits only frames with a listed command.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommandFilterFlow(private val upstream: Flow<ByteArray>, private val commands: IntArray) :
    Flow<ByteArray> {
    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect(CommandFilterCollector(collector,commands))
    }
}
