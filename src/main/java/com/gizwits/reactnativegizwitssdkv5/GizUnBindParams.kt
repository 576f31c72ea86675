package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

/**
 * Unbinds the device with this id.
 */
data class GizUnBindParams(
  @SerializedName("id") override val id: String
) : DeviceParams
