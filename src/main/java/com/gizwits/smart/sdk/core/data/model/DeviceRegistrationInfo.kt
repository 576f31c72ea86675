package com.gizwits.smart.sdk.core.data.model

/**
 * 设备注册信息
 * @param productKey 产品key
 * @param mac 设备mac地址
 * @param deviceId 设备id
 * @param randomCode 随机码
 */
data class DeviceRegistrationInfo(
    val productKey: String,
    val mac: String,
    val deviceId: String,
    val randomCode: String
)
