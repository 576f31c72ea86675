/*
 * Username registration payload with username and password keys, implementing
 * NetworkRegisterUserInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class RegisterUserUserNameInfo(
    @SerializedName("username") val userName: String,
    @SerializedName("password") val password: String
) : NetworkRegisterUserInfo
