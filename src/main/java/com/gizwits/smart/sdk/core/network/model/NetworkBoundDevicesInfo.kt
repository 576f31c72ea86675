/*
 * Holds a bind result from JSON, with device ids split into failed and successful lists.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo
import com.google.gson.annotations.SerializedName

data class NetworkBoundDevicesInfo(
	@SerializedName("failed") val failedDeviceIds: List<String>,
	@SerializedName("success") val successfulDeviceIds: List<String>
)

/**
 * Copies each list into a new mutable list in the same order and passes the failed list first.
 */
fun NetworkBoundDevicesInfo.asBoundDevicesInfo(): BoundDevicesInfo = BoundDevicesInfo(
	failedDeviceIds.toMutableList(), successfulDeviceIds.toMutableList()
)
