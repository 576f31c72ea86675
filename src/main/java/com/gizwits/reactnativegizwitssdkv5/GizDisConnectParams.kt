/*
 * Gson-mapped device id and capacity type, the same shape as the connect parameters but declared
 * as a separate type.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.annotations.SerializedName

data class GizDisConnectParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes
) : DeviceParams
