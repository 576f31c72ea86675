/*
 * Carries the MCU and module hardware and software versions, plus sno and utime, all as strings.
 * The JSON "mod" prefixes map to "module" property names.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkDeviceVersionInfoRes(
  @SerializedName("mcuHardVersion")
  val mcuHardVersion: String,
  @SerializedName("mcuSoftVersion")
  val mcuSoftVersion: String,
  @SerializedName("modHardVersion")
  val moduleHardVersion: String,
  @SerializedName("modSoftVersion")
  val moduleSoftVersion: String,
  @SerializedName("sno")
  val sno: String,
  @SerializedName("utime")
  val utime: String,
)
