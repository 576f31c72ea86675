/*
 * Declares the mutable, nullable strings that describe a device: module and main-controller
 * hardware and software versions, protocol and serial-port protocol versions, custom hardware
 * info, two reserved fields and the product key. Each getter carries a Gson SerializedName equal
 * to its own property name.
 */
package com.gizwits.smart.sdk.core.data.model

import com.google.gson.annotations.SerializedName

/**
 * Holds no storage or defaults; implementers such as DeviceInfo supply them.
 */
interface DeviceInfoData {
    /**
     * 模组的硬件版本号
     */
    @get:SerializedName("moduleHardVersion")
    var moduleHardVersion: String?

    /**
     * 模组的软件版本号
     */
    @get:SerializedName("moduleSoftVersion")
    var moduleSoftVersion: String?

    /**
     * 主控的硬件版本号
     */
    @get:SerializedName("mcuHardVersion")
    var mcuHardVersion: String?

    /**
     * 主控的软件版本号
     */
    @get:SerializedName("mcuSoftVersion")
    var mcuSoftVersion: String?

    /**
     * 设备的协议版本
     */
    @get:SerializedName("protocolVersion")
    var protocolVersion: String?

    @get:SerializedName("serialPortProtocolVersion")
    var serialPortProtocolVersion: String?

    /**
     * 自定义硬件信息
     */
    @get:SerializedName("hardwareInfo")
    var hardwareInfo: String?

    /**
     * 预留字段1
     */
    @get:SerializedName("reserve1")
    var reserve1: String?

    /**
     * 预留字段2
     */
    @get:SerializedName("reserve2")
    var reserve2: String?

    //产品key
    @get:SerializedName("productKey")
    var productKey: String?
}
