/*
 * Common base for device commands, serialized with cmd as the command code and sn as the serial
 * number.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

internal abstract class DeviceCommand internal constructor(
    // 指令码
    @SerializedName("cmd")
    val commandCode: Int,
    // 控制命令序列号 for 与设备的交互
    @SerializedName("sn")
    val serialNumber: Int)
