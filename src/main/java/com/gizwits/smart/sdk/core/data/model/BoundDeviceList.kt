/*
 * Wraps a list of BoundDeviceProfile entries, which is empty when none are given.
 */
package com.gizwits.smart.sdk.core.data.model

data class BoundDeviceList(
    val boundDeviceList: List<BoundDeviceProfile> = listOf()
)
