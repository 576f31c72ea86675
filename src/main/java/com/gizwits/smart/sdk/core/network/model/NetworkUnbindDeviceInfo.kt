package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * One device to unbind; the JSON key did maps to deviceId, as in NetworkBindDeviceInfo.
 */
internal class NetworkUnbindDeviceInfo(
    @SerializedName("did") val deviceId: String
)
