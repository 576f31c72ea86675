/*
 * Maps a device profile parsed from snake_case JSON keys into the data-layer DeviceProfile. Every
 * field has an empty-string, false or zero default, and the mapper copies all eight values across
 * unchanged.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceProfile
import com.google.gson.annotations.SerializedName

internal data class NetworkDeviceProfile(
  @SerializedName("product_name")
  val productName: String = "",
  @SerializedName("product_key")
  val productKey: String = "",
  @SerializedName("mac")
  val mac: String = "",
  @SerializedName("is_online")
  val isOnline: Boolean = false,
  @SerializedName("did")
  val deviceId: String = "",
  @SerializedName("host")
  val serviceHost: String = "",
  @SerializedName("port")
  val servicePort: Int = 0,
  @SerializedName("passcode")
  val devicePasscode: String = "",
)

/**
 * Arguments are passed by position, so their order must match the DeviceProfile constructor, or
 * values land in the wrong fields.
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
