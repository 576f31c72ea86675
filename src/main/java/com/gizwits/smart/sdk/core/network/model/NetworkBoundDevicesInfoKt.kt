package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo

/**
 * The arguments are positional: failed ids first, then successful ids.
 */
fun NetworkBoundDevicesInfo.asBoundDevicesInfo(): BoundDevicesInfo = BoundDevicesInfo(
	failedDeviceIds.toMutableList(), successfulDeviceIds.toMutableList()
)
