package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.annotations.SerializedName

/**
 * Stops a Wi-Fi provisioning run over the given transport.
 */
data class GizStopProvideWiFiCredentialsParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes
) : DeviceParams
