/*
 * Gson model whose "devices" array is read into a list of unbind-device entries.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal class NetworkUnbindDeviceInfoList(
    @SerializedName("devices") val unbindDeviceInfoList: List<NetworkUnbindDeviceInfo>
)
