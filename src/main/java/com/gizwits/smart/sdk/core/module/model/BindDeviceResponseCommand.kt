/*
 * Bind reply holding the device passcode.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class BindDeviceResponseCommand : DeviceResponseCommand() {
    // 设备的 passcode
    @SerializedName("passcode")
    val passcode: String = ""

    override fun checkParameters(): GizParseException? {
        // Gson sets fields by reflection, so a JSON null can land in this non-null String. A null
        // or an empty passcode both fail as unformatted.
        return if (passcode.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED else null
    }
}
