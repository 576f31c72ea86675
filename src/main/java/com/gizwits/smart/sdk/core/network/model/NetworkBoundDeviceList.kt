package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Explicit JSON null for data gives null despite the empty-list default.
 */
data class NetworkBoundDeviceList(
    @SerializedName("data")
    val boundDeviceList: List<NetworkBoundDeviceProfile>? = listOf(),
)
