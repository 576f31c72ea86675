/*
 * Parses each incoming byte array with a parser picked by the requested class and emits the
 * outcome, whether success or failure, downstream as a Result.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.ota.AwaitNotiParser
import com.gizwits.smart.sdk.parser.ota.CheckCanOTAParser
import com.gizwits.smart.sdk.parser.ota.OTADataParser
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.gizwits.smart.sdk.parser.ota.PreOTAParser
import com.gizwits.smart.sdk.parser.ota.ResetPositionParser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToDeviceParserFlowCollector<T : BaseParser>(private val collector: FlowCollector<Result<T>>,
                                                              private val flow: Flow<ByteArray>, private val classOfT: Class<T>?
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {

        // Generic parse first; its result is not used
        BaseParser().parse(value)

        runCatching {
            // The branch is chosen by class identity; a null classOfT or any unlisted class
            // reaches else and yields a failed Result with the parse exception.
            when (classOfT) {
                AwaitNotiParser::class.java -> AwaitNotiParser()
                CheckCanOTAParser::class.java -> CheckCanOTAParser()
                OtaCompleteParser::class.java -> OtaCompleteParser()
                OTADataParser::class.java -> OTADataParser()
                PreOTAParser::class.java -> PreOTAParser()
                ResetPositionParser::class.java -> ResetPositionParser()
                else -> {
                    throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
                }
            }.apply { parse(value) } as T
        }.also { collector.emit(it) }
    }
}
