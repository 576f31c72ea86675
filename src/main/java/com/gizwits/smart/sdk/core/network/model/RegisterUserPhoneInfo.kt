/*
 * Phone registration payload written as phone, password and code keys, implementing
 * NetworkRegisterUserInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class RegisterUserPhoneInfo(
    @SerializedName("phone") val phoneNumber: String,
    @SerializedName("password") val password: String,
    @SerializedName("code") val code: String
) : NetworkRegisterUserInfo
