/*
 * Holds the secret_key field that Gson reads from the BLE key response.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class BleKeyRes(
    @SerializedName("secret_key") val secretKey: String
)
