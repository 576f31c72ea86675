package com.gizwits.smart.sdk.lan

/**
 * Target of a LAN connection; omitting port uses 12416.
 */
internal data class ConnectionConfig(
    val address: String,
    val port: Int = 12416
)
