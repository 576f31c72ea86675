package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
import com.gizwits.smart.sdk.core.network.model.NetworkAppToken
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.NetworkBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateResultInfoWapper
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceProfile
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfo
import com.gizwits.smart.sdk.core.network.model.NetworkLoginAnonymousInfo
import com.gizwits.smart.sdk.core.network.model.NetworkLoginUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRequestPhoneVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUpdateDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUserToken
import com.gizwits.smart.sdk.core.network.model.RegisterUserPhoneInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 本 API 作用为承载网络层 http 接口
 *
 */
internal interface OpenApi {

    /**
     * 注册用户----通过手机号
     */
    @POST("app/users")
    suspend fun registerWithPhone(
        @Body phoneInfo: RegisterUserPhoneInfo
    ): Result<Unit>

    /**
     * 注册用户----通过用户名
     */
    @POST("app/users")
    suspend fun registerWithAccount(
        @Body info: RegisterUserUserNameInfo
    ): Result<Unit>

    /**
     * 匿名用户登录
     */
    @POST("app/users")
    suspend fun loginByAnonymous(
        @Body info: NetworkLoginAnonymousInfo
    ): Result<NetworkUserToken>

    /**
     * 获取userToken
     */
    @POST("app/login")
    suspend fun loginUser(
        @Body loginUserInfo: NetworkLoginUserInfo
    ): Result<NetworkUserToken>

    /**
     * 发送手机验证码
     *
     * * appToken
     * * requestPhoneVerificationCode 请求信息
     */
    @POST("app/sms_code")
    suspend fun sendPhoneVerificationCode(
        @Header("Authorization") appToken: String,
        @Body requestPhoneVerificationCode: NetworkRequestPhoneVerificationCode
    ): Result<Unit>

    /**
     * 获取用户信息
     */
    @GET("app/users")
    suspend fun fetchUserInfo(
        @Header("Authorization") token: String
    ): Result<NetworkUserInfo>

    /**
     * 获取appToken
     */
    @POST("app/request_token")
    suspend fun fetchAppToken(): Result<NetworkAppToken>


    /**
     *  检测设备版本
     *
     * @param userToken
     * @param mac 设备 mac
     * @param productKey 产品key
     */
    @GET("bololo/app/device/deviceVersion")
    suspend fun fetchDeviceVersionInfo(
        @Header("Authorization") userToken: String,
        @Query("mac") mac: String,
        @Query("productKey") productKey: String,
    ): Result<NetworkDeviceVersionInfo>

    /**
     * 更新设备信息
     *
     * @param userToken
     * @param did 设备标识
     * @param data 数据
     */
    @PUT("app/bindings/{did}")
    suspend fun updateDeviceInfo(
        @Header("Authorization") userToken: String,
        @Path("did") did: String,
        @Body data: NetworkUpdateDeviceInfo
    ): Result<Unit>

    /**
     * 绑定设备
     *
     * @param userToken user token
     */
    @POST("app/bindings")
    suspend fun bindDevice(
        @Header("Authorization") userToken: String,
        @Body bindDeviceInfoList: NetworkBindDeviceInfoList
    ): Result<NetworkBoundDevicesInfo>

    /**
     * 绑定设备 (MAC)
     *
     * @param userToken user token
     */
    @POST("app/bind_mac")
    suspend fun bindDeviceWithMac(
        @Header("Authorization") userToken: String,
        @Header("X-Gizwits-Timestamp") timestamp: String,
        @Header("X-Gizwits-Signature") signature: String,
        @Body bindDeviceParams: NetworkBindDeviceWithMacInfo
    ): Result<BindDeviceInfo>

    /**
     * 解绑设备
     *
     * @param userToken user token
     */
    @HTTP(hasBody = true, method = "DELETE", path = "app/bindings")
    suspend fun unbindDevice(
        @Header("Authorization") userToken: String,
        @Body unbindDeviceInfoList: NetworkUnbindDeviceInfoList
    ): Result<NetworkUnboundDevicesInfo>

    /**
     * 注销用户
     *
     * @param token
     */
    @DELETE("app/logout")
    suspend fun logoutUser(
        @Header("Authorization") token: String
    ): Result<Unit>

    /**
     * 获取设备原始数据点
     *
     * @param productKey 产品标识
     */
    @GET("app/datapoint")
    suspend fun fetchDataPointConfig(
        @Query("product_key") productKey: String
    ): Result<String>

    /**
     * 设备随机数
     *
     * @param randomCode 设备随机数
     */
    @GET("app/device/random_codes")
    suspend fun fetchDeviceRegistrationInfo(
        @Header("Authorization") userToken: String,
        @Query("randomCodes") randomCode: String
    ): Result<NetworkDeviceRegistrationInfo>

    /**
     * 获取设备信息
     *
     * @param userToken user token
     * @param deviceId 设备标识
     */
    @GET("app/devices/{deviceId}")
    suspend fun fetchDeviceProfile(
        @Header("Authorization") userToken: String,
        @Path("deviceId") deviceId: String
    ): Result<NetworkDeviceProfile>

    /**
     * 设备固件检测更新
     *
     * @param userToken user token
     * @param deviceId 设备ID
     * @param checkDeviceVersionParams 检测设备更新实体类
     */
    @POST("bololo/app/otaPushRecord/ota/updateAndCheck/{deviceId}")
    suspend fun checkDeviceVersion(
        @Header("Authorization") userToken: String,
        @Path("deviceId") deviceId: String,
        @Body checkDeviceVersionParams: NetworkCheckUpdateParams
    ): Result<NetworkCheckUpdateResultInfoWapper>

    /**
     * 获取蓝牙密钥
     *
     * @param userToken user token
     * @param productKey 产品标识
     * @param body 请求信息
     */
    @POST("v3/product/{productKey}/auth-verify")
    suspend fun getBleKey(
        @Header("Authorization") userToken: String,
        @Path("productKey") productKey: String,
        @Body body: GetBleKeyInfo
    ): Result<BleKeyRes>

    /**
     * 已绑定设备列表
     */
    @GET("app/smartHome/v2/users/devices")
    suspend fun fetchBoundDeviceList(
        @Header("Authorization") userToken: String,
        @Query("limit") limit: Int? = 999,
        @Query("skip") skip: Int? = 0,
        @Query("show_disabled") isShowDisabled: Int? = 0,
        @Query("show_proto_ver") isShowProtoVersion: Int? = null
    ): Result<NetworkBoundDeviceList>

    /**
     * 注册设备
     *
     * @param userToken user token
     * @param productKey 产品标识
     * @param data 数据
     */
    @POST("/bololo/app/device/btDeviceReset/{productKey}")
    suspend fun registerDevice(
        @Header("Authorization") userToken: String,
        @Path("productKey") productKey: String,
        @Body data: String
    ): Result<Unit>
}
