/*
 * Emits only the value of a successful Result to the wrapped collector. A failure is dropped
 * without being logged or rethrown.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand

import kotlinx.coroutines.flow.FlowCollector

internal class NotNullResultCollector(
    private val collector: FlowCollector<DataPointStateCommand>
) : FlowCollector<Result<DataPointStateCommand>> {
    override suspend fun emit(value: Result<DataPointStateCommand>) {
        value.getOrNull()?.let { collector.emit(it) }
    }

}
