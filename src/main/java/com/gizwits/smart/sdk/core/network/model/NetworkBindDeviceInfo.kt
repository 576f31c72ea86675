/*
 * Gson pair of a device id and passcode, keyed as did and passcode.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceInfo(
    @SerializedName("did") val deviceId: String,
    @SerializedName("passcode") val passcode: String
)
