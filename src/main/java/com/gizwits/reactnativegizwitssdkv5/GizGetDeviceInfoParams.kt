/*
 * Gson-mapped device id and capacity type, read from the JSON keys id and type.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.annotations.SerializedName

data class GizGetDeviceInfoParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes
) : DeviceParams
