/*
 * Defines the public contract for account, verification-code and device-binding operations;
 * GizSDKManagerImpl.getUserManager returns GizUserManagerImpl as its implementation. Authorization
 * data is pushed in through updateAuthorizeData, read with getAuthorizeData and observed through
 * userTokenStream. Each suspend operation reports its outcome as a Result<Unit> rather than
 * returning data.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface GizUserManager {

    /**
     * 获取用户在线状态
     */
    fun subscribeUserState(): Flow<UserState>

    /**
     * Openapi鉴权数据
     */
    fun getAuthorizeData(): UserToken?

    /**
     * 监听用户Token刷新状态
     */
    val userTokenStream: StateFlow<UserToken?>

    /**
     * 更新用户 authorize 数据。
     *
     * authorize 数据用于 openapi 鉴权。每次接口请求，必须携带 authorize 数据。如果鉴权数据有变更，
     * 必须调用此接口将变更的鉴权数据更新给 SDK，保证 SDK 的网络请求被鉴权通过。
     *
     * @param data SDK 访问 openapi 服务时由用户后台返回给 APP 的鉴权数据
     */
    fun updateAuthorizeData(data: UserToken)















    /**
     * Verification-code senders come in pairs by purpose (register, login, destroy): the email
     * form takes an address, and the mobile form takes phoneCode and phone separately.
     */
    suspend fun sendEmailRegisterVerifyCode(
        email: String,
        lang: String,
    ): Result<Unit>

    suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String,
    ): Result<Unit>

    suspend fun sendEmailLoginVerifyCode(
        email: String,
        lang: String,
    ): Result<Unit>

    suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String,
    ): Result<Unit>

    suspend fun sendEmailDestroyVerifyCode(
        email: String,
        lang: String,
    ): Result<Unit>

    suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String,
    ): Result<Unit>




    /**
     * Unlike the phone and email variants, account registration takes no verification code.
     */
    suspend fun registerWithAccount(
        username: String,
        password: String,
    ): Result<Unit>

    suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String,
    ): Result<Unit>

    suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String,
    ): Result<Unit>

    suspend fun loginWithAccount(
        username: String,
        password: String,
    ): Result<Unit>

    /**
     * The only sign-in that takes no credentials.
     */
    suspend fun loginByAnonymous(): Result<Unit>

    suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<Unit>

    suspend fun loginWithEmail(
        email: String,
        code: String,
    ): Result<Unit>


    suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String,
    ): Result<Unit>

    suspend fun destroyWithEmail(
        email: String,
        code: String,
    ): Result<Unit>


    /**
     * Identifies the device by mac and productKey, whereas bindDeviceWithPasscode identifies it by
     * deviceId.
     */
    suspend fun bindDevice(
        mac: String,
        productKey: String,
        devAlias: String,
        remark: String,
    ): Result<Unit>

    suspend fun bindDeviceWithPasscode(
        deviceId: String,
        passcode: String,
    ): Result<Unit>

    suspend fun unbindDevice(deviceId: String): Result<Unit>

    /**
     * devAlias and remark are nullable here, while bindDevice requires both.
     */
    suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?,
    ): Result<Unit>

    suspend fun logout(): Result<Unit>
}
