/*
 * Wraps an upstream frame flow so collectors receive only frames that SnFilterCollector matches
 * against sns.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SnFilterFlow(private val upstream: Flow<ByteArray>, private val sns: IntArray) :
    Flow<ByteArray> {
    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect(SnFilterCollector(collector,sns))
    }
}
