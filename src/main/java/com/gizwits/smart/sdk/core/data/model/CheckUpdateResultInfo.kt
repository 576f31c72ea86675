package com.gizwits.smart.sdk.core.data.model

import com.gizwits.smart.sdk.core.network.model.NetworkOtaFirmwareInfo
import com.google.gson.annotations.SerializedName

/**
 * 查询升级信息
 */
data class CheckUpdateResultInfo(
    @get: SerializedName(value = "downloadUrl") var downloadUrl: String,         // 下载地址
    @get: SerializedName(value = "softVersion") var softVersion: String,         // 软件版本
    @get: SerializedName(value = "hardVersion") var hardVersion: String,         // 硬件版本
    @get: SerializedName(value = "currentSoftVersion") var currentSoftVersion: String = "", //当前固件版本
    @get: SerializedName(value = "coerce") var coerce: Boolean = false,          // 强制升级标识
    @SerializedName(value = "pushRecordId") var pushRecordId: Int?,              // 推送记录ID
    @get: SerializedName(value = "otaFirmwareInfos") var otaFirmwareInfos: List<NetworkOtaFirmwareInfo>?, //多模组固件升级信息
    @SerializedName(value = "pushNoticeType") var pushNoticeType: Int?           //推送通知类型
)
