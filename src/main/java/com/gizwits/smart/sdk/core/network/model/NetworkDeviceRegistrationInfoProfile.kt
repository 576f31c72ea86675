/*
 * Registration fields read from camelCase JSON keys, each defaulting to an empty string.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal class NetworkDeviceRegistrationInfoProfile(
  @SerializedName("productKey")
  val productKey: String = "",
  @SerializedName("did")
  val did: String = "",
  @SerializedName("mac")
  val mac: String = "",
  @SerializedName("randomCode")
  val randomCode: String = "",
)
