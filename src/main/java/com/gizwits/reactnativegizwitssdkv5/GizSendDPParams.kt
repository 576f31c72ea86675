package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.annotations.SerializedName

/**
 * Write data points: data is the JSON object text of name-value pairs.
 */
data class GizSendDPParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes,
  @SerializedName("data") val data: String
) : DeviceParams
