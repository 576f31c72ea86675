package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DataPointConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 设备接口,用以设备的数据操作
 */
interface GizDevice {
    /**
     * 设备的id,productKey+mac拼接的唯一id
     */
    val id: String
    /**
     * 设备所属的productKey
     */
    val productKey: String
    /**
     * 设备的mac
     */
    val mac: String
    /**
     * 订阅的协程job,取消时使用
     */
    val deviceJob: Job

    /**
     * Unlike id, productKey and mac, which are fixed values, these are StateFlows. A new collector
     * gets the current value at once, then only distinct changes.
     */
    fun subscribeDeviceId(): StateFlow<String?>

    fun subscribeDevicePasscode(): StateFlow<String?>

    fun subscribeProductName(): StateFlow<String?>

    fun subscribeDataPointConfig(): StateFlow<DataPointConfig?>

    fun subscribeBoundState(): StateFlow<Boolean>

    /**
     * 注册设备
     * @return 注册结果
     */
    suspend fun register(): Result<Unit>

    /**
     * 解绑设备
     * @return 解绑结果
     */
    suspend fun unBind(): Result<Unit>

    /**
     * 绑定设备
     * @param devAlias 设备别名
     * @param remark 备注
     */
    suspend fun bind(devAlias: String, remark: String): Result<Unit>

    /**
     * 更新设备信息
     * @param devAlias 设备别名
     * @param remark 备注
     * @return 更新结果
     */
    suspend fun updateDeviceInfo(devAlias: String?, remark: String?): Result<Unit>

    /**
     * 获取设备的否在json对象，用于其他方法的调用
     * @return 设备的json对象
     */
    fun toJsonObject(): JSONObject
}
