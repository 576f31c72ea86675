package com.gizwits.smart.sdk.core.capacity

import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 基础能力
 */
interface BaseCapability {
    /**
     * 订阅状态
     */
    fun subscribeStatus(): StateFlow<CapacityStatus>

    /**
     * 是否已登录
     */
    fun subscribeIsLogin(): StateFlow<Boolean>

    /**
     * 获取是否已登录
     */
    val isLogin: Boolean

    /**
     * 获取状态
     */
    val status: CapacityStatus

    /**
     * 连接
     */
    suspend fun connect(): Result<Unit>

    /**
     * 异步连接
     */
    fun connectAsync()

    /**
     * 断开连接
     */
    suspend fun disConnect(): Result<Unit>

    /**
     * 订阅设备数据
     */
    fun subscribeDp(): Flow<JsonObject>

    /**
     * 获取设备数据
     */
    @Throws(GizCtrlException::class)
    suspend fun getDp(dps: JsonArray): Result<JsonObject>

    /**
     * 设置设备数据
     */
    @Throws(GizCtrlException::class)
    suspend fun sendDp(vararg dps: Pair<String, Any>): Result<Unit>

    /**
     * 查询恢复出厂设置标志位
     */
    @Throws(GizCtrlException::class)
    suspend fun queryResetFlag(): Result<Unit>

    /**
     * 检查升级
     */
    suspend fun checkUpdate(firmwareType: GizOTAFirmwareType): Result<CheckUpdateResultInfo>

    /**
     * 开始升级
     */
    suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit
    ): Result<Unit>

    /**
     * 取消升级
     */
    suspend fun cancelUpgrade(): Result<Unit>

    /**
     * 获取设备信息
     */
    @Throws(GizCtrlException::class)
    suspend fun getDeviceInfo(): Result<DeviceInfoData>

    /**
     * 提供wifi信息
     */
    suspend fun provideWiFiCredentials(
        ssid: String,
        password: String,
        timeout: Long,
        processHandler: (ProvideWiFiCredentialsEvent) -> Unit
    ): Result<DeviceRegistrationInfo>

    /**
     * 停止提供wifi信息
     */
    fun stopProvideWiFiCredentials(): kotlin.Result<Unit>
}
