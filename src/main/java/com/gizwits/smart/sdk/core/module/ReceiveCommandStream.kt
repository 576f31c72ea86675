package com.gizwits.smart.sdk.core.module

// Incoming command payloads are consumed without further handling.
internal suspend fun receiveCommandStream(bs: ByteArray) {
}
