/*
 * Connection-state message parsed from JSON, reporting a device's online status, MAC and passcode.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class ConnectionStateCommand : DeviceStateCommand() {
    // 设备连接状态（在线和未连接）
    @SerializedName("online")
    private var online = 0

    /**
     * Any positive value counts as online: 1 or 2 gives true, while 0 or a negative value gives
     * false.
     */
    val isOnline: Boolean
        get() = online > 0

    // 设备的MAC
    @SerializedName("mac")
    val mac: String = ""

    // 设备入网凭证
    @SerializedName("passcode")
    val passcode: String = ""

    override fun checkParameters(): GizParseException? {
        // Fails if the MAC or the passcode is null or empty. The online value is not checked.
        return if (mac.isNullOrEmpty() || passcode.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED else null
    }
}
