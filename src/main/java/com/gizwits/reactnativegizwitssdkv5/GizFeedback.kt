/*
 * Gson-mapped feedback with content, contact and an uploadLog flag; unlike the DeviceParams types,
 * it carries no device id.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

data class GizFeedback(
  @SerializedName("uploadLog") val uploadLog: Boolean,
  @SerializedName("content") val content: String,
  @SerializedName("contact") val contact: String
)
