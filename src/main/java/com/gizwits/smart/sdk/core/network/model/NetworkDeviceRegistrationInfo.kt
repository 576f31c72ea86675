/*
 * Holds the JSON "data" object as a map from string keys to registration profiles. The mapper
 * converts a single profile and never reads its key.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.google.gson.annotations.SerializedName

internal class NetworkDeviceRegistrationInfo(
  @SerializedName("data")
  val data: Map<String, NetworkDeviceRegistrationInfoProfile> = emptyMap(),
)

/**
 * Passes mac before did, which differs from the profile's declared field order.
 */
internal fun NetworkDeviceRegistrationInfoProfile.asDeviceRegistrationInfo() = DeviceRegistrationInfo(
  productKey,
  mac,
  did,
  randomCode,
)
