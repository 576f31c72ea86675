/*
 * Base for data-point requests. Each instance takes the next serial number from a shared counter
 * at construction and carries the encoded data under "data".
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

internal abstract class DataPointRequestCommand(encodedDataPoint: String)
    :DeviceRequestCommand(DeviceCommandConstant.NEW_DATA_POINT, getSN()){

    @SerializedName("data")
    internal val data = encodedDataPoint

    companion object {
        // 控制命令序列号
        @Volatile
        internal var serialNumber = 0

        // 返回当前序列号并自增
        @Synchronized
        internal fun getSN(): Int {
            // Post-increment returns the old value: the first call gives 0 and the next gives 1.
            // After Int.MAX_VALUE the counter wraps to Int.MIN_VALUE.
            return serialNumber++
        }

    }
}
