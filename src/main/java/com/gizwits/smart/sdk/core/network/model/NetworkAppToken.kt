/*
 * Reads a token and its expiry from JSON and converts them to AppToken.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.AppToken
import com.google.gson.annotations.SerializedName
import java.util.Date

data class NetworkAppToken(
    @SerializedName("token") val token: String,
    @SerializedName("expired_at") val expiredAt: Int
)

fun NetworkAppToken.asAppToken(): AppToken {
    return AppToken(
        token = token,
        expiredAt = Date(expiredAt * 1000L)
    )
}
