/*
 * Holds the result of an update check: the firmware download URL, its software version, a coerce
 * flag, and optional push and per-firmware OTA details.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Only pushRecordId, otaFirmwareInfos and pushNoticeType are nullable, and firmwareUrl and
 * softwareVersion map to downloadUrl and softVersion.
 */
data class NetworkCheckUpdateResultInfo(
  @SerializedName("firmwareUrl") val downloadUrl: String,
  @SerializedName("softwareVersion") val softVersion: String,
  @SerializedName("pushRecordId") val pushRecordId: Int?,
  @SerializedName("coerce") val coerce: Boolean,
  @SerializedName("otaFirmwareInfos") val otaFirmwareInfos: List<NetworkOtaFirmwareInfo>?,
  @SerializedName("pushNoticeType") val pushNoticeType:Int?
)
