/*
 * Gson-mapped device id and capacity type, plus an optional JSON array of attrs.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

data class GizGetDPParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes,
  @SerializedName("attrs") val attrs: JsonArray?
) : DeviceParams
