/*
 * Public entry point of the SDK: each call forwards to GizSDKManagerImpl. initSDK, cleanCache and
 * feedback also log around the forwarded call, before it with the parameters and after it with the
 * result.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.log.GizLog

object GizSDKManager {

    /**
     * 初始化SDK
     * @param configuration 初始化参数
     */
    fun initSDK(configuration: GizConfiguration) {
        // The configuration is logged through its string form, so whatever that form contains ends
        // up in the log.
        GizLog.logger.i("SDK Init Start. params: $configuration")
        GizSDKManagerImpl.initSDK(configuration)
        GizLog.logger.i("SDK Init End.")
    }

    /**
     * 设置调试模式
     * @param debug 是否开启调试
     */
    fun setDebug(debug: Boolean) {
        GizSDKManagerImpl.setDebug(debug)
    }

    /**
     * 获取当前的配置
     */
    val configuration: GizConfiguration
        get() = GizSDKManagerImpl.configuration

    /**
     * 获取已注册的设备
     */
    fun getRegisteredDevice(id: String): GizDevice? {
        return GizSDKManagerImpl.getRegisteredDevice(id)
    }

    /**
     * 获取用户管理类
     */
    val userManager: GizUserManager
        get() = GizSDKManagerImpl.getUserManager()

    /**
     * 是否已成功注册
     */
    fun isRegistered(): Boolean {
        return GizSDKManagerImpl.isRegistered()
    }

    /**
     * 注销SDK
     */
    fun deregister() {
        return GizSDKManagerImpl.deregister()
    }

    /**
     * 获取产品的数据点配置
     * @param productKey 产品的productKey
     */
    suspend fun getProductDataPointConfig(productKey: String?): String? {
        // A null productKey is forwarded as is.
        return GizSDKManagerImpl.getProductDataPointConfig(productKey)
    }

    /**
     * 清除本地缓存
     */
    suspend fun cleanCache(): Result<Unit> {
        GizLog.logger.i("cleanCache Start.")
        // The Result is logged and returned unchanged; nothing here inspects or rethrows it.
        val result = GizSDKManagerImpl.cleanCache()
        GizLog.logger.i("cleanCache End. result: $result")
        return result
    }

    /**
     * 反馈问题
     * @param uploadLog 是否上传日志文件
     * @param contact 联系方式
     * @param content 描述问题
     */
    suspend fun feedback(uploadLog: Boolean, contact: String?, content: String?): Result<Unit> {
        // contact and content are written to the log in full, including when they are null.
        GizLog.logger.i("feedback Start. params: uploadLog:$uploadLog, contact:$contact, content:$content")
        val result = GizSDKManagerImpl.feedback(uploadLog, contact, content)
        GizLog.logger.i("feedback End. result: $result")
        return result
    }

}
