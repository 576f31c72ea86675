package com.gizwits.reactnativegizwitssdkv5

import com.google.gson.annotations.SerializedName

/// 更新设备信息的参数
data class UpdateDeviceInfoParams(
    /// 设备的唯一标识
    @SerializedName("id")
    override val id: String,

    /// 设备的别名
    @SerializedName("alias")
    val alias: String,

    /// 备注信息
    @SerializedName("remark")
    val remark: String
) : DeviceParams
