/*
 * Gson model of a user profile read from snake_case keys such as "uid" and "lang", plus a mapper
 * onto the data-layer UserInfo. Only userId and isAnonymous are non-null types; each other field
 * is a nullable String.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.google.gson.annotations.SerializedName

internal data class NetworkUserInfo(
    @SerializedName("uid") val userId: String,
    @SerializedName("is_anonymous") val isAnonymous: Boolean = false,
    @SerializedName("username") val username: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("birthday") val birthday: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("lang") val language: String?,
    @SerializedName("remark") val remark: String?
)

/**
 * Copies field by field. Only username changes name, to userName, and every null field stays null.
 */
internal fun NetworkUserInfo.asUserInfo(): UserInfo {
    return UserInfo(
        userId = userId,
        isAnonymous = isAnonymous,
        userName = username,
        name = name,
        email = email,
        phone = phone,
        gender = gender,
        birthday = birthday,
        address = address,
        language = language,
        remark = remark
    )
}
