/*
 * Token model whose expiry is held in epoch seconds, mapped to the data-layer token with a Date.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UserToken
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * 网络层获取到的令牌信息
 */
internal data class NetworkUserToken(
    @SerializedName("token") val token: String = "",
    @SerializedName("uid") val userId: String = "",
    @SerializedName("expire_at") val expiredAt: Int = 0,
)

/**
 * Multiplying by 1000L widens to Long first, so there is no Int overflow; 3600 becomes
 * Date(3600000).
 */
internal fun NetworkUserToken.asUserToken(): UserToken {
    return UserToken(
        token = token,
        userId = userId,
        expiredAt = Date(expiredAt * 1000L)
    )
}
