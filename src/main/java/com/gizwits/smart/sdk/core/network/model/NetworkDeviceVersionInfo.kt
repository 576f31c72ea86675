/*
 * Wraps device version details that are read from the JSON "data" field.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class NetworkDeviceVersionInfo(
  @SerializedName("data")
  val data: NetworkDeviceVersionInfoRes,
)
