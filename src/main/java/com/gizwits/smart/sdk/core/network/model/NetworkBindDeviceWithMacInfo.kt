/*
 * Gson model for binding a device by mac and product key, with alias and remark, and set_owner as
 * an Int.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceWithMacInfo(
    @SerializedName("mac") val mac: String,
    @SerializedName("product_key") val productKey: String,
    @SerializedName("remark") val remark: String,
    @SerializedName("dev_alias") val devAlias: String,
    @SerializedName("set_owner") val setOwner: Int,
)
