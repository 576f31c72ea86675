package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Verification code request for a phone number, sent with its country code as "+<code><phone>".
 */
internal data class NetworkRequestPhoneVerificationCode(
    @SerializedName("phone") val phone: String
) : NetworkRequestVerificationCode
