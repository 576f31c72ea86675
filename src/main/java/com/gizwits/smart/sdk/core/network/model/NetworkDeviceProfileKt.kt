@file:JvmName("NetworkDeviceProfileKt")

package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceProfile

/**
 * Arguments bind by position, so their order must follow DeviceProfile's constructor; swapped
 * String fields would still compile.
 */
internal fun NetworkDeviceProfile.asDeviceProfile() = DeviceProfile(
  productName,
  productKey,
  mac,
  isOnline,
  deviceId,
  serviceHost,
  servicePort,
  devicePasscode,
)
