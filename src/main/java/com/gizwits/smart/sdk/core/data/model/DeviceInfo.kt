package com.gizwits.smart.sdk.core.data.model

/**
 * 设备信息
 * @param moduleHardVersion 模组的硬件版本号
 * @param moduleSoftVersion 模组的软件版本号
 * @param mcuHardVersion 主控的硬件版本号
 * @param mcuSoftVersion 主控的软件版本号
 * @param protocolVersion 设备的协议版本
 * @param hardwareInfo 自定义硬件信息
 */
class DeviceInfo(
    override open var moduleHardVersion: String? = null,
    override open var moduleSoftVersion: String? = null,
    override open var mcuHardVersion: String? = null,
    override open var mcuSoftVersion: String? = null,
    override open var protocolVersion: String? = null,
    override open var reserve1: String? = null,
    override open var reserve2: String? = null,
    override open var productKey: String? = null,
    override open var hardwareInfo: String? = null,
) : DeviceInfoData {
    /** 串口协议版本 */
    override var serialPortProtocolVersion: String? = null
}
