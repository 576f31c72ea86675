/*
 * Wraps an upstream byte flow so that each collection sends its items through
 * ConfigTextFilterCollector. The wrapper only delegates and keeps no buffer or state of its own.
 */
package com.gizwits.smart.sdk.core.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigTextFilterFlow(
    private val upstream: Flow<ByteArray>,
    private val handler: GizBaseDeviceHandler,
) : Flow<ByteArray> {
    override suspend fun collect(collector: FlowCollector<ByteArray>) =
        upstream.collect(
            ConfigTextFilterCollector(
                collector = collector,
                handler = handler
            )
        )

}
