package com.gizwits.smart.sdk.lan

/**
 * Target of a LAN connection; omitting port uses the device service port.
 */
internal data class ConnectionConfig(
    val address: String,
    val port: Int = GizLanBaseDeviceHandler.DEVICE_SERVICE_PORT
)
