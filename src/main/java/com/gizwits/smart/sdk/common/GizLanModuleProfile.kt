/*
 * Records a LAN module found by scanning: its address, the time it was last seen and its protocol
 * version. isSame counts profiles as the same when address and version match, ignoring the date,
 * and treats null as different.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName
import java.util.Date

data class GizLanModuleProfile constructor(
    /// 模块在局域网内的 ip 地址
    @SerializedName("address") val address: String,

    /// 最新扫描到的时间
    @SerializedName("date") val date: Date,

    /// 模块协议的版本
    @SerializedName("protocolVersion") val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2
    ){
    fun isSame(newProfile: GizLanModuleProfile?): Boolean {
        if (newProfile == null) {
            return false
        }
        return protocolVersion == newProfile.protocolVersion &&
                address == newProfile.address
    }
}
