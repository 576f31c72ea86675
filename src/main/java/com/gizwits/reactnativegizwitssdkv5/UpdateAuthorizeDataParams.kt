/*
 * Holds a user token and uid, mapped from the JSON keys token and uid.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

data class UpdateAuthorizeDataParams(
    @SerializedName("token")
    val token: String,
    @SerializedName("uid")
    val uid: String
)
