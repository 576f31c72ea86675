/*
 * Groups the firmware type and the MCU and module hardware and software versions sent as the
 * fields of an update check.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * The type field is written under the key firmwareType, and any version may be null.
 */
data class NetworkCheckUpdateParams(
	@SerializedName("firmwareType") val type: Int,
	@SerializedName("mcuHardVersion") val mcuHardVersion: String?,
	@SerializedName("mcuSoftVersion") val mcuSoftVersion: String?,
	@SerializedName("modHardVersion") val modHardVersion: String?,
	@SerializedName("modSoftVersion") val modSoftVersion: String?,
)
