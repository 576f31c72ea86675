/*
 * Parses the "data" array of bound devices and maps each entry to a BoundDeviceProfile.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDeviceProfile
import com.google.gson.annotations.SerializedName

data class NetworkBoundDeviceList(
    @SerializedName("data")
    val boundDeviceList: List<NetworkBoundDeviceProfile>? = listOf(),
)

fun NetworkBoundDeviceList.asBoundDeviceList(): BoundDeviceList = BoundDeviceList(
	(boundDeviceList ?: listOf()).map {
		BoundDeviceProfile(
			productKey = it.productKey,
			mac = it.mac,
			sno = it.sno,
			name = it.name,
			remark = it.remark ?: "",
			isOnline = (it.onlineStatus ?: 0) == 1,
			did = it.deviceId ?: "",
			serviceHost = it.mqttInfo?.clusterAddress ?: "",
			servicePort = it.mqttInfo?.clusterMqttPort ?: 0
		)
	}
)
