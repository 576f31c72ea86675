/*
 * Reply to a read request, holding the encoded data.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class ReadDataPointResponseCommand : DeviceResponseCommand() {
    // 数据内容
    @SerializedName("data")
    val data: String = ""

    override fun checkParameters(): GizParseException? {
        // Gson can write a JSON null into this non-null String, so both null and empty fail as
        // unformatted.
        return if (data.isNullOrEmpty()) GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED  else null
    }
}
