/*
 * Describes an OTA firmware entry whose content and lang may be null, while firmwareId and id are
 * integers.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkOtaFirmwareInfo(
  @SerializedName("content")
  val content: String?,
  @SerializedName("firmwareId")
  val firmwareId: Int,
  @SerializedName("id")
  val id: Int,
  @SerializedName("lang")
  val lang: String?
)
