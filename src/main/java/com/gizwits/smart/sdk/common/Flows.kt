package com.gizwits.smart.sdk.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

/**
 * Combines the latest values and runs [transform] on them, cancelling the previous run whenever
 * any flow emits again.
 */
fun <T1, T2, R> combineTransformLatest(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    transform: suspend FlowCollector<R>.(T1, T2) -> Unit
): Flow<R> = combine(flow1, flow2) { a, b -> Pair(a, b) }
    .transformLatest { (a, b) -> transform(a, b) }

fun <T1, T2, T3, R> combineTransformLatest(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    transform: suspend FlowCollector<R>.(T1, T2, T3) -> Unit
): Flow<R> = combine(flow1, flow2, flow3) { a, b, c -> Triple(a, b, c) }
    .transformLatest { (a, b, c) -> transform(a, b, c) }

/**
 * Suspends until [flow] holds a value that satisfies [predicate], and returns it.
 */
suspend fun <T> waitUntil(flow: Flow<T>, predicate: (T) -> Boolean): T = flow.first { predicate(it) }
