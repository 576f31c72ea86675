/*
 * Immutable record of a device's identity, online state, service host and port, and passcode.
 */
package com.gizwits.smart.sdk.core.data.model

/**
 * Defaults are empty strings, false and port 0, so construction with no arguments works.
 */
data class DeviceProfile(
    /** 产品名称 */
    val productName: String = "",
    /** 产品key */
    val productKey: String = "",
    /** mac地址 */
    val mac: String = "",
    /** 是否在线 */
    val isOnline: Boolean = false,
    /** 设备id */
    val deviceId: String = "",
    /** 服务ip */
    val serviceHost: String = "",
    /** 服务端口 */
    val servicePort: Int = 0,
    /** 设备passcode */
    val devicePasscode: String = "",
)
