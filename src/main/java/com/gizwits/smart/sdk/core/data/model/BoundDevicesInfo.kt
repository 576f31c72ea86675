/*
 * Holds device IDs split into two mutable lists, failed and successful.
 */
package com.gizwits.smart.sdk.core.data.model

data class BoundDevicesInfo(
    val failedDeviceIds: MutableList<String>,
    val successfulDeviceIds: MutableList<String>
)
