/*
 * A cold flow that parses each raw byte array from the source into a Result holding the parser
 * type requested by classOfT.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.BaseParser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToDeviceParserFlow<T : BaseParser>(private val source: Flow<ByteArray>,
                                                     private val flow: Flow<ByteArray>, private val classOfT: Class<T>?
) : Flow<Result<T>> {

    override suspend fun collect(collector: FlowCollector<Result<T>>) {
        source.collect(MapToDeviceParserFlowCollector(collector, flow, classOfT))
    }
}
