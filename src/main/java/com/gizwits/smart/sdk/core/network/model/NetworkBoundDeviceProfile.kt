/*
 * Holds one bound device's profile read from JSON, with Gson mapping each key to a property; the
 * location, remark and name fields may be null, while the product key, MAC and sno are not.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key did fills deviceId, and mqttInfo has no default, so Kotlin callers must pass it.
 */
data class NetworkBoundDeviceProfile(
	@SerializedName("city") val city: String? = "",
	@SerializedName("country") val country: String? = "",
	@SerializedName("province") val province: String? = "",
	@SerializedName("remark") val remark: String? = "",
	@SerializedName("name") val name: String? = "",
	@SerializedName("productKey") val productKey: String = "",
	@SerializedName("mac") val mac: String = "",
	@SerializedName("sno") val sno: String = "",
	@SerializedName("did") val deviceId: String? = "",
	@SerializedName("onlineStatus") val onlineStatus: Int? = 0,
	@SerializedName("mqttInfo") val mqttInfo: MQTTInfo
)
