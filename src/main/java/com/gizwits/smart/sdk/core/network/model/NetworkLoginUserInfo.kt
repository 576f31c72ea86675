package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Username login body, keyed as the username registration body.
 */
internal data class NetworkLoginUserInfo(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
