/*
 * Gson-mapped parameters that pair a device id with an alias and a remark.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

data class GizBindParams(
  @SerializedName("id") override val id: String,
  @SerializedName("alias") val alias: String,
  @SerializedName("remark") val remark: String
) : DeviceParams
