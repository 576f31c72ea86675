@file:JvmName("NetworkDeviceRegistrationInfoKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo

/**
 * Arguments bind by position; mac precedes did here, the reverse of the source's field order.
 */
internal fun NetworkDeviceRegistrationInfoProfile.asDeviceRegistrationInfo() = DeviceRegistrationInfo(
  productKey,
  mac,
  did,
  randomCode,
)
