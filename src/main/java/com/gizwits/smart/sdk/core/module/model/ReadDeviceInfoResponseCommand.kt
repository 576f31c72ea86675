/*
 * Device-info reply carrying the Wi-Fi and MCU hardware and software versions, plus the firmware
 * ID and version.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class ReadDeviceInfoResponseCommand : DeviceResponseCommand(){
    // wifi硬件版本号
    @SerializedName("wifiHardVersion")
    val wifiHardVersion: String = ""

    // Wifi软件版本号
    @SerializedName("wifiSoftVersion")
    val wifiSoftVersion: String = ""

    // mcu硬件版本号
    @SerializedName("mcuHardVersion")
    val mcuHardVersion: String = ""

    // mcu软件版本号
    @SerializedName("mcuSoftVersion")
    val mcuSoftVersion: String = ""

    // Wifi固件ID
    @SerializedName("wifiFirmwareID")
    val firmwareID: String = ""

    // Wifi固件版本号
    @SerializedName("wifiFirmwareVersion")
    val firmwareVersion: String = ""

    override fun checkParameters(): GizParseException? {
        // Only null fails here, not empty. Gson sets fields by reflection, so an explicit JSON
        // null reaches these non-null Strings. A missing key keeps the "" default and passes.
        return if (wifiHardVersion == null
            || (wifiSoftVersion == null)
            || (mcuHardVersion == null)
            || (mcuSoftVersion == null)
            || (firmwareID == null)
            || (firmwareVersion == null))
            GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED else null
    }
}
