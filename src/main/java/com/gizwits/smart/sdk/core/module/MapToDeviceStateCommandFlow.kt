/*
 * Turns a Flow of raw bytes into a Flow of decoded Results, and each collect call starts a fresh
 * upstream collect through MapToDeviceStateCommandCollector.
 */
package com.gizwits.smart.sdk.core.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToDeviceStateCommandFlow<out T>(
    private val flow: Flow<ByteArray>,
    private val classOfT: Class<*>
) : Flow<Result<T>> {
    override suspend fun collect(collector: FlowCollector<Result<T>>) {
        flow.collect(MapToDeviceStateCommandCollector<T>(collector, classOfT))
    }
}
