/*
 * Holds an unbind result's failed and successful device ID lists from JSON and maps them onto the
 * data-layer model.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.google.gson.annotations.SerializedName

internal data class NetworkUnboundDevicesInfo(
    @SerializedName("failed") val failedDeviceIds: List<String>,
    @SerializedName("success") val successfulDeviceIds: List<String>
)

/**
 * Passes both lists across directly, keeping failed and successful IDs apart.
 */
internal fun NetworkUnboundDevicesInfo.asUnboundDevicesInfo(): UnboundDevicesInfo {
    return UnboundDevicesInfo(
        failedDeviceIds = failedDeviceIds,
        successfulDeviceIds = successfulDeviceIds
    )
}
