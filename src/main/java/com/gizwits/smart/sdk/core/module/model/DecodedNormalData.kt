/*
 * Decoded normal data: a binary string plus JSON objects for plain, enum and extended data points,
 * alerts and faults. Each object stays null when its key is absent.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

internal class DecodedNormalData {
    // 二进制数据
    @SerializedName("binary")
    val binary: String = ""

    // {} 普通数据点
    @SerializedName("data")
    var data: JsonObject? = null
        private set

    // {} 枚举点
    @SerializedName("enumData")
    var enumData: JsonObject? = null
        private set

    // {} 扩展数据点
    @SerializedName("extData")
    var extraData: JsonObject? = null
        private set

    // {} 报警
    @SerializedName("alerts")
    var alerts: JsonObject? = null
        private set

    // {} 故障
    @SerializedName("faults")
    var faults: JsonObject? = null
        private set
}
