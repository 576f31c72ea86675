package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

/**
 * Registers the device with this id with the cloud.
 */
data class GizRegisterDeviceParams(
  @SerializedName("id") override val id: String
) : DeviceParams
