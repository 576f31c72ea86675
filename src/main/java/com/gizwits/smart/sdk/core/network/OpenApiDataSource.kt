/*
 * Declares the suspend calls the SDK makes to the cloud API for accounts, verification codes,
 * device binding, registration, profiles and firmware checks, each answering with a Kotlin Result.
 * The companion keeps one shared implementation, a RetrofitOpenApiDataSource built with a default
 * ServerInfoStruct, and getInstance returns it. updateServerInfo reconfigures that same object in
 * place rather than swapping it, so references callers already hold still point to it. Both
 * companion methods are synchronized on the companion object.
 */
package com.gizwits.smart.sdk.core.network

import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceProfile
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfoRes
import com.gizwits.smart.sdk.core.network.retrofit.RetrofitOpenApiDataSource
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType

/**
 * Implementations report success or failure through the returned Result, so callers inspect it
 * instead of receiving a bare value.
 */
interface OpenApiDataSource {

    suspend fun loginWithAccount(username: String, password: String): Result<UserToken>

    suspend fun registerWithAccount(username: String, password: String): Result<Unit>

    suspend fun loginByAnonymous(phoneID: String): Result<UserToken>

    suspend fun loginWithEmail(email: String, code: String): Result<UserToken>

    /**
     * 发送邮箱登录验证码
     * @param email 邮箱
     * @param lang 提示语语言
     */
    suspend fun sendEmailLoginVerifyCode(
        email: String,
        lang: String
    ): Result<Unit>

    suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<UserToken>

    /** 发送手机登录验证码。
     * @param phoneCode 国际区号
     * @param phone 手机号
     * @param lang 提示语语言
     */
    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit>

    suspend fun registerWithEmail(email: String, password: String, code: String): Result<Unit>

    /** 发送邮箱注册验证码。
     * @param email 邮箱
     * @param lang 提示语语言
     */
    suspend fun sendEmailRegisterVerifyCode(
        email: String,
        lang: String
    ): Result<Unit>

    suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String
    ): Result<Unit>

    /** 发送手机注册验证码
     * @param phoneCode 国际区号
     * @param phone 手机号
     * @param lang 提示语语言
     */
    suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit>

    suspend fun logout(): Result<Unit>

    suspend fun fetchUserInfo(): Result<UserInfo>

    suspend fun fetchBoundDeviceList(): Result<BoundDeviceList>

    suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile>

    suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String
    ): Result<CheckUpdateResultInfo>

    suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int
    ): Result<List<DeviceRegistrationInfo>>

    suspend fun fetchDeviceVersionInfo(
        mac: String,
        productKey: String
    ): Result<NetworkDeviceVersionInfoRes>

    suspend fun getBleKey(mac: String, productKey: String): Result<BleKeyRes>

    /**
     * Returns the data point configuration as a raw String rather than a parsed model, so any
     * parsing is left to the caller.
     */
    suspend fun fetchDataPointConfig(productKey: String): Result<String>

    /**
     * isReset, passcode and gwDid are nullable and may be left out, while mac and productKey are
     * always required.
     */
    suspend fun registerDevice(
        mac: String,
        productKey: String,
        isReset: Boolean?,
        passcode: String?,
        gwDid: String?
    ): Result<Unit>

    /**
     * bindDevice identifies the device by id and passcode, while bindDeviceWithMac uses mac and
     * productKey and answers with BindDeviceInfo instead of BoundDevicesInfo.
     */
    suspend fun bindDevice(deviceId: String, passcode: String): Result<BoundDevicesInfo>

    suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo>

    suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String,
        remark: String
    ): Result<BindDeviceInfo>

    /**
     * Both devAlias and remark are nullable; only did is required.
     */
    suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit>

    /**
     * 邮箱销毁用户
     * @param email 邮箱
     * @param code 验证码 通过邮箱销毁验证码接口获取验证码
     */
    suspend fun destroyWithEmail(email: String, code: String): Result<Unit>

    /**
     * 手机销毁用户
     * @param phoneCode 手机号国际码
     * @param phone 手机号码
     * @param code 验证码 通过手机销毁验证码接口获取验证码
     */
    suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<Unit>

    /**
     * 发送邮箱销毁验证码
     * @param email 邮箱
     * @param lang 提示消息语言
     */
    suspend fun sendEmailDestroyVerifyCode(
        email: String,
        lang: String
    ): Result<Unit>

    /**
     * 发送手机销毁验证码
     * @param phoneCode 手机号国际码
     * @param phone 手机号码
     * @param lang 提示消息语言
     */
    suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit>

    /**
     * Holds the shared instance; the field is private and only assigned here, so every getInstance
     * call returns the same object.
     */
    companion object {
        private var openApiDataSourceImpl: OpenApiDataSource = RetrofitOpenApiDataSource(
            ServerInfoStruct(
                "api.devicecloud.example"
            )
        )

        // Returns the shared instance under the companion's lock, so it never runs at the same
        // time as updateServerInfo.
        @Synchronized
        fun getInstance(): OpenApiDataSource {
            return openApiDataSourceImpl
        }

        // Forwards the new server info to the shared instance; the cast holds because the private
        // field is only ever assigned the RetrofitOpenApiDataSource created above.
        @Synchronized
        fun updateServerInfo(serverInfo: ServerInfoStruct) {
            (openApiDataSourceImpl as RetrofitOpenApiDataSource).updateServerInfo(serverInfo)
        }
    }

}
