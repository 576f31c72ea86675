/*
 * Network-configuration request holding the access-point SSID as given and its password in Base64.
 */
package com.gizwits.smart.sdk.core.module.model

import android.util.Base64
import com.google.gson.annotations.SerializedName

internal class ConfigureNetworkRequestCommand(apSsid: String, apPassword: String) : DeviceRequestCommand(DeviceCommandConstant.CONFIGURE_NETWORK) {
    @SerializedName("ssid")
    val ssid = apSsid
    @SerializedName("password")
    val password: String = Base64.encodeToString(apPassword.toByteArray(charset("utf-8")), Base64.NO_WRAP)

}
