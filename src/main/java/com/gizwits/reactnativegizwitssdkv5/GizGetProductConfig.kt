/*
 * Gson-mapped single productKey; it carries no device id and implements no interface.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

data class GizGetProductConfig(
  @SerializedName("productKey") val productKey: String
)
