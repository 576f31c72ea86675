package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.parser.BaseParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

/**
 * Keeps the frames whose command code is one of [commands].
 */
internal fun Flow<ByteArray>.filterDeviceCommand(vararg commands: Int): Flow<ByteArray> =
    filter { BaseParser().parse(it).cmd in commands }
