/*
 * Unwraps a flow of Result-wrapped commands by collecting upstream through NotNullResultCollector.
 * Failed results are skipped instead of ending the flow.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DataPointStateCommandFlow(
    private val upstream: Flow<Result<DataPointStateCommand>>
) : Flow<DataPointStateCommand> {

    override suspend fun collect(collector: FlowCollector<DataPointStateCommand>) = upstream.collect(
        NotNullResultCollector(collector)
    )
}
