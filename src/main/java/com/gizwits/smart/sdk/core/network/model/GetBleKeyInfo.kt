/*
 * Request model carrying the device mac, which Gson serializes under "mac".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class GetBleKeyInfo(
    @SerializedName("mac") val mac: String
) : NetworkRegisterUserInfo
