/*
 * Wraps the bind entries in a JSON "devices" array.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceInfoList(
    @SerializedName("devices") val bindDeviceInfoList: List<NetworkBindDeviceInfo>
)
