package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * The all-default field gives a no-arg constructor, so a missing "data" yields an empty map.
 */
internal class NetworkDeviceRegistrationInfo(
  @SerializedName("data")
  val data: Map<String, NetworkDeviceRegistrationInfoProfile> = emptyMap(),
)
