/*
 * Gson-mapped parameters naming a device, its capacity type and a firmware type, read from the
 * JSON keys id, type and firmwareType.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.google.gson.annotations.SerializedName

data class GizCheckUpdateParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes,
  @SerializedName("firmwareType") val firmwareType: GizOTAFirmwareType
) : DeviceParams
