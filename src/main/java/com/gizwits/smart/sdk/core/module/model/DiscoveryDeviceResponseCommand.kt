/*
 * Discovery reply giving the device ID, product key and MAC.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class DiscoveryDeviceResponseCommand : DeviceResponseCommand(){
    // 设备ID
    @SerializedName("did")
    val deviceId: String = ""

    // productKey
    @SerializedName("productKey")
    val productKey: String = ""

    // 设备mac
    @SerializedName("mac")
    val mac: String = ""

    override fun checkParameters(): GizParseException? {
        // Checks the device ID, then the product key, then the MAC. The first one that is null or
        // empty fails, and each failure yields the same error.
        return if (deviceId.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            else if (productKey.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            else if (mac.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            else null
    }
}
