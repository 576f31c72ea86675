/*
 * Gson-mapped country record holding a display name, dialing code, country code and server string;
 * as a data class, its equality compares all four.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class Country (
    // 中国
    @SerializedName("countryName")
    val countryName: String,
    // 86
    @SerializedName("phoneCode")
    val phoneCode: String,
    // CN
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("server")
    val server: String
)
