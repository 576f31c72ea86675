/*
 * Implements the OpenApiDataSource contract by turning SDK calls into Retrofit requests against an
 * OpenAPI host, then mapping network models to SDK models. updateServerInfo builds one Retrofit
 * service from a ServerInfoStruct, and every other method calls through it. Most user and device
 * calls first read the current user token from GizUserManagerImpl.userTokenStream and send it as
 * an empty string when no token is present. Verification-code sending first fetches an app token
 * through withAppToken. Device registration and binding derive signatures locally from the product
 * secret held by GizSDKManager.configuration.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.ServerInfoStruct
import com.gizwits.smart.sdk.core.data.model.AppToken
import com.gizwits.smart.sdk.core.data.model.BindDeviceInfo
import com.gizwits.smart.sdk.core.data.model.BoundDeviceList
import com.gizwits.smart.sdk.core.data.model.BoundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.data.model.DeviceProfile
import com.gizwits.smart.sdk.core.data.model.DeviceRegistrationInfo
import com.gizwits.smart.sdk.core.data.model.UnboundDevicesInfo
import com.gizwits.smart.sdk.core.data.model.UserInfo
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.core.network.model.BleKeyRes
import com.gizwits.smart.sdk.core.network.model.GetBleKeyInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkBindDeviceWithMacInfo
import com.gizwits.smart.sdk.core.network.model.NetworkCheckUpdateParams
import com.gizwits.smart.sdk.core.network.model.NetworkDeviceVersionInfoRes
import com.gizwits.smart.sdk.core.network.model.NetworkLoginAnonymousInfo
import com.gizwits.smart.sdk.core.network.model.NetworkLoginUserInfo
import com.gizwits.smart.sdk.core.network.model.NetworkRequestPhoneVerificationCode
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfo
import com.gizwits.smart.sdk.core.network.model.NetworkUnbindDeviceInfoList
import com.gizwits.smart.sdk.core.network.model.NetworkUpdateDeviceInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserPhoneInfo
import com.gizwits.smart.sdk.core.network.model.RegisterUserUserNameInfo
import com.gizwits.smart.sdk.core.network.model.asAppToken
import com.gizwits.smart.sdk.core.network.model.asBoundDeviceList
import com.gizwits.smart.sdk.core.network.model.asBoundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asCheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.model.asDeviceProfile
import com.gizwits.smart.sdk.core.network.model.asDeviceRegistrationInfo
import com.gizwits.smart.sdk.core.network.model.asUnboundDevicesInfo
import com.gizwits.smart.sdk.core.network.model.asUserInfo
import com.gizwits.smart.sdk.core.network.model.asUserToken
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.ResultCallAdapterFactory
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.unboxingDirectResults
import com.gizwits.smart.sdk.core.network.retrofit.interceptor.OpenApiInterceptor
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import unnamed.RequestTool

import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.flow.first

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The HTTP client and service are built by the init block and rebuilt by updateServerInfo, so
 * callers can switch servers on the same instance.
 */
class RetrofitOpenApiDataSource(
    serverInfoStruct: ServerInfoStruct,
) : OpenApiDataSource {

    /**
     * Must stay declared above the init block, because init reads it through updateServerInfo;
     * declared below, it would still be 0 when the first client is built.
     */
    private val REQUEST_TIMEOUT_IN_MILLIS = 5000L

    /**
     * Runs updateServerInfo so openApi and serverInfoStruct are set before any request method can
     * run.
     */
    init {
        updateServerInfo(serverInfoStruct)
    }

    /**
     * Replaced as a whole on each updateServerInfo call, so a request already under way keeps the
     * service it started with.
     */
    private lateinit var openApi: OpenApi

    private lateinit var serverInfoStruct: ServerInfoStruct

    /**
     * Fetches an app token, then runs block with it. getOrThrow inside mapCatching turns a failed
     * block result into a failure of the returned Result, so both stages come back as one Result.
     */
    private suspend fun <T> withAppToken(block: suspend (AppToken) -> Result<T>): Result<T> {
        return openApi.fetchAppToken().mapCatching { block(it.asAppToken()).getOrThrow() }
    }


    /**
     * Builds a new OkHttpClient and Retrofit service each call, and the old one is not reused.
     */
    fun updateServerInfo(serverInfoStruct: ServerInfoStruct) {
        this.serverInfoStruct = serverInfoStruct

        // openAPIInfo is used as the host part of the URL, and https is always forced.
        val baseUrl = "https://${serverInfoStruct.openAPIInfo}"

        // The call timeout covers the whole request, including connect, write and read, and is
        // capped at 5000 ms.
        val client = OkHttpClient.Builder()
            .addInterceptor(OpenApiInterceptor())
            .callTimeout(REQUEST_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .build()

        // Converter order matters: ScalarsConverterFactory comes before Gson, so String bodies
        // such as the data point config are returned raw instead of being parsed as JSON.
        openApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactory.create())
            .build()
            .create(OpenApi::class.java)
            .unboxingDirectResults()
    }


    /**
     * The number is sent in international form. For example, phoneCode "86" and phone "138..."
     * give "+86138...". lang is not sent.
     */
    override suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String,
    ): Result<Unit> = withAppToken { appToken ->
        openApi.sendPhoneVerificationCode(
            appToken.token,
            NetworkRequestPhoneVerificationCode(
                phone = "+${phoneCode}${phone}"
            )
        )
    }

    override suspend fun getBleKey(mac: String, productKey: String): Result<BleKeyRes> {
        // When no user is logged in, the stream's first value is null and the token falls back to
        // an empty string.
        val userToken = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        return openApi.getBleKey(userToken, productKey,GetBleKeyInfo(mac = mac))
    }

    override suspend fun registerWithPhone(
        countryCode: String,
        phoneNumber: String,
        password: String,
        code: String
    ): Result<Unit> {
        // The country code and number are joined with a leading "+", in the same format as the
        // phone verification request.
        val registerUserPhoneInfo =RegisterUserPhoneInfo(
            phoneNumber = "+${countryCode}${phoneNumber}",
            password = password,
            code = code
        )
        return openApi.registerWithPhone(
            registerUserPhoneInfo
        )
    }

    override suspend fun sendEmailRegisterVerifyCode(email: String, lang: String): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun destroyWithPhone(
        countryCode: String,
        phoneNumber: String,
        code: String
    ): Result<Unit> {
        TODO()
    }

    override suspend fun sendEmailDestroyVerifyCode(email: String, lang: String): Result<Unit> {
        TODO("Not yet implemented")
    }

    /**
     * Needs no token, and the response is mapped to a UserToken only on success. Failures pass
     * through unchanged.
     */
    override suspend fun loginByAnonymous(phoneID: String): Result<UserToken> {
        return openApi.loginByAnonymous(
            NetworkLoginAnonymousInfo(
                phoneID = phoneID
            )
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<UserToken> {
        TODO()
    }

    override suspend fun registerWithAccount(
        username: String,
        password: String
    ): Result<Unit> {
        return openApi.registerWithAccount(
            RegisterUserUserNameInfo(
                userName = username,
                password = password
            )
        )
    }

    override suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun sendEmailLoginVerifyCode(email: String, lang: String): Result<Unit> {
        TODO()
    }

    override suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String
    ): Result<Unit> {
        TODO()
    }

    override suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun destroyWithEmail(email: String, code: String): Result<Unit> {
        TODO()
    }

    /**
     * Like loginByAnonymous, this sends no token and maps only a successful response.
     */
    override suspend fun loginWithAccount(
        username: String,
        password: String
    ): Result<UserToken> {
        return openApi.loginUser(
            NetworkLoginUserInfo(
                username = username,
                password = password
            )
        ).map {
            it.asUserToken()
        }
    }

    override suspend fun loginWithEmail(
        email: String,
        code: String
    ): Result<UserToken> {
        TODO()
    }

    /**
     * Wraps the single device in a one-element list, because the request body takes a list of
     * devices to bind.
     */
    override suspend fun bindDevice(
        deviceId: String,
        passcode: String
    ): Result<BoundDevicesInfo> {
        val userToken = GizUserManagerImpl.userTokenStream.first()?.token ?: ""
        return openApi.bindDevice(
            userToken,
            NetworkBindDeviceInfoList(
                listOf(
                    NetworkBindDeviceInfo(deviceId, passcode)
                )
            )
        ).map { it.asBoundDevicesInfo() }
    }

    override suspend fun registerDevice(
        mac: String,
        productKey: String,
        isReset: Boolean?,
        passcode: String?,
        gwDid: String?
    ): Result<Unit> {
        // The user token is read before the product check, but it is only used if the product key
        // is found.
        val userToken = GizUserManagerImpl.userTokenStream.first()

        // Fails without any network call when the product key is not in the SDK configuration.
        val product =
            GizSDKManager.configuration.getProductWithProductKey(productKey)
                ?: return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)

        // A null isReset is sent as false and a null passcode is replaced by a fixed default. If
        // the packed code is null, an empty string is sent.
        val token = RequestTool.packRegisterCode(
            isReset ?: false,
            mac,
            passcode ?: "123456",
            gwDid,
            product.productSecret
        )
        return openApi.registerDevice(userToken?.token ?: "", productKey, token ?: "")
    }

    override suspend fun bindDeviceWithMac(
        mac: String,
        productKey: String,
        devAlias: String,
        remark: String
    ): Result<BindDeviceInfo> {
        val userToken = GizUserManagerImpl.userTokenStream.first()

        val product = GizSDKManager.configuration.getProductWithProductKey(productKey)
            ?: return Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID)

        // The timestamp is sent as t alongside the signature, so the server can rebuild the same
        // input.
        val t = Instant.now().epochSecond.toString()
        // The signature input is the product secret followed directly by the epoch-seconds string.
        val token = product.productSecret + t
        val md5 = MessageDigest.getInstance("MD5").digest(token.toByteArray())
        // BigInteger drops leading zero bytes, so padStart restores them. For example, a digest
        // starting with 0x0a prints 31 hex digits, and padding brings it back to 32.
        val sign = BigInteger(1, md5).toString(16).padStart(32, '0')


        return openApi.bindDeviceWithMac(
            userToken?.token ?: "",
            t,
            sign,
            NetworkBindDeviceWithMacInfo(
                mac,
                productKey,
                remark,
                devAlias,
                0
            )
        )
    }

    /**
     * A null devAlias or remark is passed into the request body as null.
     */
    override suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.updateDeviceInfo(
            userToken?.token ?: "",
            did,
            NetworkUpdateDeviceInfo(devAlias, remark)
        )
    }

    /**
     * Like bindDevice, this sends a one-element list wrapping the single device id.
     */
    override suspend fun unbindDevice(deviceId: String): Result<UnboundDevicesInfo> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.unbindDevice(
            userToken?.token ?: "",
            NetworkUnbindDeviceInfoList(
                listOf(
                    NetworkUnbindDeviceInfo(deviceId)
                )
            )
        ).map { it.asUnboundDevicesInfo() }
    }

    override suspend fun logout(): Result<Unit> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        // Sends the current token to the server and does not itself clear the local token stream.
        return openApi.logoutUser(userToken?.token ?: "")
    }

    override suspend fun fetchUserInfo(): Result<UserInfo> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.fetchUserInfo(userToken?.token ?: "").map { it.asUserInfo() }

    }

    override suspend fun fetchBoundDeviceList(): Result<BoundDeviceList> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.fetchBoundDeviceList(userToken?.token ?: "")
            .map { it.asBoundDeviceList() }
    }

    /**
     * Sends no user token, and the body is returned as a raw String through the scalars converter.
     */
    override suspend fun fetchDataPointConfig(productKey: String): Result<String> {
        return openApi.fetchDataPointConfig(productKey)
    }

    override suspend fun fetchDeviceProfile(deviceId: String): Result<DeviceProfile> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.fetchDeviceProfile(userToken?.token ?: "", deviceId)
            .map { it.asDeviceProfile() }
    }

    override suspend fun fetchDeviceRegistrationInfo(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int
    ): Result<List<DeviceRegistrationInfo>> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        // The random code is derived from the network credentials and the product key, as
        // calculateRandomCode shows.
        val randomCode = calculateRandomCode(ssid, password, productKey, sn)

        var registrationInfoList = emptyList<DeviceRegistrationInfo>()
        openApi.fetchDeviceRegistrationInfo(userToken?.token ?: "", randomCode).map {
            // Appends each value of the response's data map, in the map's iteration order, to the
            // list.
            it.data.values.map { item ->
                registrationInfoList = registrationInfoList + item.asDeviceRegistrationInfo()
            }
        }
        // A failed request yields an empty list
        return Result.success(registrationInfoList)
    }



    override suspend fun fetchDeviceVersionInfo(
        mac: String,
        productKey: String
    ): Result<NetworkDeviceVersionInfoRes> {
        val userToken = GizUserManagerImpl.userTokenStream.first()
        // Returns only the data field of the response, not the whole response wrapper.
        return openApi.fetchDeviceVersionInfo(userToken?.token ?: "", mac, productKey).map {
            it.data
        }
    }

    override suspend fun checkDeviceVersion(
        did: String,
        type: GizOTAFirmwareType,
        hardVersion: String,
        softVersion: String
    ): Result<CheckUpdateResultInfo> {
        // MCU checks send taskType 2 with only the mcu fields set. Every other firmware type sends
        // 1 with only the module fields set.
        val taskType: Int
        val mcuHardVer: String?
        val mcuSoftVer: String?
        val moduleHardVer: String?
        val modeSoftVer: String?
        if (type == GizOTAFirmwareType.MCU) {
            taskType = 2
            mcuHardVer = hardVersion
            mcuSoftVer = softVersion
            moduleHardVer = null
            modeSoftVer = null
        } else {
            taskType = 1
            mcuHardVer = null
            mcuSoftVer = null
            moduleHardVer = hardVersion
            modeSoftVer = softVersion
        }
        val userToken = GizUserManagerImpl.userTokenStream.first()
        return openApi.checkDeviceVersion(
            userToken?.token ?: "",
            did,
            NetworkCheckUpdateParams(
                taskType, mcuHardVer, mcuSoftVer, moduleHardVer, modeSoftVer
            )
        ).map {

            // The result's hardVersion is overwritten with the caller's hardVersion, not whatever
            // the server returned.
            it.asCheckUpdateResultInfo().apply {
                this.hardVersion = hardVersion
            }
        }

    }

    /**
     * The key is the MD5 of ssid + password + the 8-digit hex sn, a 16-byte AES-128 key. It
     * encrypts the productKey bytes, and the MD5 of the ciphertext is returned through
     * toHexString.
     */
    private fun calculateRandomCode(
        ssid: String,
        password: String,
        productKey: String,
        sn: Int
    ): String {
        val md5 = MessageDigest.getInstance("MD5")
        // Lowercase, zero-padded to 8 hex digits. For example, sn 255 gives "000000ff".
        val snMd5Hex = String.format("%08x", sn)
        val inputSsidAndPwd = ssid + password + snMd5Hex

        val ssidAndPwdMd5 = md5.digest(inputSsidAndPwd.toByteArray())
        // ECB with NoPadding needs the productKey byte length to be a multiple of 16. Otherwise
        // doFinal throws IllegalBlockSizeException, and the exception is not caught here.
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ssidAndPwdMd5, "AES"))

        val encodeData = cipher.doFinal(productKey.toByteArray())
        // The same MessageDigest is reused here; digest() resets it, so this hash covers only
        // encodeData.
        val token = md5.digest(encodeData)

        return token.toHexString()
    }


}
