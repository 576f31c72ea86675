/*
 * Gson-mapped device id and capacity type, plus a Wi-Fi ssid, a password and a Long timeout, each
 * read from the JSON key of the same name.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.google.gson.annotations.SerializedName

data class GizProvideWiFiCredentialsParams(
  @SerializedName("id") override val id: String,
  @SerializedName("type") val type: CapacityTypes,
  @SerializedName("ssid") val ssid: String,
  @SerializedName("password") val password: String,
  @SerializedName("timeout") val timeout: Long
) : DeviceParams
