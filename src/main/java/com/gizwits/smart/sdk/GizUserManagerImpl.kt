/*
 * Keeps the signed-in user's session for the SDK and passes account, registration and device calls
 * on to OpenApiDataSource. The current token lives in a single state flow. initialize restores it
 * from KeyStoreHelper and then mirrors every later change back into that storage. The same flow
 * also drives the user-state stream, which fetches user info whenever a token appears. Login
 * methods publish the token only on success, while logout and deregister clear it. initialize must
 * run before subscribeUserState, which reads a lateinit field.
 */
package com.gizwits.smart.sdk

import android.provider.Settings
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizUserException
import com.gizwits.smart.sdk.extend.maskHalfString
import com.gizwits.smart.sdk.log.GizLog
import java.util.Date
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import unnamed.KeyStoreHelper

object GizUserManagerImpl : GizUserManager {
    private val openApiDataSource = OpenApiDataSource.getInstance()

    /**
     * Single source of truth for the session, where null means logged out; every assignment here
     * is persisted by the collector in initialize and recomputes the user state.
     */
    private val _userTokenStream = MutableStateFlow<UserToken?>(null)
    override val userTokenStream = _userTokenStream.asStateFlow()

    /**
     * Seeded with the current time; because a StateFlow only emits values unequal to the current
     * one, each signal needs a fresh Date.
     */
    private val _refreshSignalStream = MutableStateFlow(Date())
    val refreshSignalStream = _refreshSignalStream.asStateFlow()

    override fun updateAuthorizeData(data: UserToken) {
        _userTokenStream.value = data
    }

    fun refreshBoundDeviceList() {
        // tryEmit on a MutableStateFlow never suspends and always succeeds.
        _refreshSignalStream.tryEmit(Date())
    }

    /**
     * Reads storage directly rather than the flow, and returns null if either key is missing.
     * expiredAt is set to now because no expiry is stored.
     */
    override fun getAuthorizeData(): UserToken? {
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val userId = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")

        if (token == null || userId == null) {
            return null
        }
        return UserToken(token = token, userId = userId, expiredAt = Date())
    }

    /**
     * These three are assigned only in initialize; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var managerJob: Job
    private lateinit var managerScope: CoroutineScope
    private lateinit var userStateStream: StateFlow<UserState>

    internal fun initialize(parentJob: Job) {
        // As a child of parentJob, this job is cancelled when the parent is. Being a supervisor,
        // one failing coroutine does not cancel its siblings.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)

        // 初始化用户状态流, 当GizUserManager的用户Token数据流状态变化, 该状态流会更新状态
        userStateStream = userStateStream().stateIn(
            scope = managerScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = UserState.NotLoggedIn
        )
        // 初始化密钥存储
        KeyStoreHelper.init()

        // 将本地安全存储的用户Token恢复
        val token = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "token")
        val userId = KeyStoreHelper.get(GizSDKManagerImpl.applicationContext, "userId")

        // A token is restored only when both keys exist; a lone token or lone userId leaves the
        // flow null.
        if (token != null && userId != null) {
            _userTokenStream.value = UserToken(token = token, userId = userId, expiredAt = Date())
        }

        // Storage writes run on the IO dispatcher. A StateFlow hands new collectors its current
        // value, so this collector first re-saves (or deletes) whatever is already in the flow.
        managerScope.launch(Dispatchers.IO) {
            // 监听全局的授权Token数据流, 该数据流变化则需要写入/更新安全存储
            _userTokenStream.onEach { value ->
                if (value != null) {
                    GizLog.logger.d(
                        "User Token Change: token(%s) uid(%s)",
                        value.token?.maskHalfString(),
                        value.userId?.maskHalfString()
                    )
                    KeyStoreHelper.save(GizSDKManagerImpl.applicationContext, "token", value.token)
                    KeyStoreHelper.save(GizSDKManagerImpl.applicationContext, "userId", value.userId)
                } else {
                    // A null token deletes both keys, so getAuthorizeData and the next initialize
                    // both see no session.
                    KeyStoreHelper.delete(GizSDKManagerImpl.applicationContext, "token")
                    KeyStoreHelper.delete(GizSDKManagerImpl.applicationContext, "userId")
                }
            }.launchIn(this)
        }
    }

    internal fun deregister() {
        // Clears the local session without calling the server, unlike logout. Both stored keys are
        // deleted and the state becomes NotLoggedIn.
        _userTokenStream.value = null
    }

    override suspend fun loginByAnonymous(): Result<Unit> {
        // ANDROID_ID is the per-device identifier sent as the anonymous account key.
        val uniqueId = Settings.Secure.getString(
            GizSDKManagerImpl.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // The token is published only on success. map replaces it with Unit for callers, and a
        // failure passes through unchanged.
        return openApiDataSource.loginByAnonymous(uniqueId).onSuccess {
            _userTokenStream.value = it
        }.map { /* updated to Unit. Do nothing */ }
    }

    override suspend fun loginWithAccount(username: String, password: String): Result<Unit> {
        return openApiDataSource.loginWithAccount(username, password).onSuccess {
            _userTokenStream.value = it
        }.map { /* updated to Unit. Do nothing */ }
    }

    override suspend fun sendMobileLoginVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit> = openApiDataSource.sendMobileLoginVerifyCode(
        phoneCode = phoneCode, phone = phone, lang = lang
    )

    override suspend fun loginWithMobile(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<Unit> = openApiDataSource.loginWithMobile(
        phoneCode = phoneCode, phone = phone, code = code
    ).onSuccess {
        _userTokenStream.value = it
    }.map { /* updated to Unit. Do nothing */ }

    override suspend fun sendEmailLoginVerifyCode(email: String, lang: String): Result<Unit> {
        // Sending a code leaves the session untouched; only loginWithEmail publishes a token.
        return openApiDataSource.sendEmailLoginVerifyCode(email, lang)
    }

    override suspend fun loginWithEmail(email: String, code: String): Result<Unit> {
        return openApiDataSource.loginWithEmail(email, code).onSuccess {
            _userTokenStream.value = it
        }.map { /* updated to Unit. Do nothing */ }
    }

    override suspend fun registerWithAccount(username: String, password: String): Result<Unit> {
        // Registration does not log the user in; a login call is still needed to get a token.
        return openApiDataSource.registerWithAccount(username, password)
    }

    override suspend fun sendMobileRegisterVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit> {
        return openApiDataSource.sendMobileRegisterVerifyCode(
            phoneCode = phoneCode, phone = phone, lang = lang
        )
    }

    override suspend fun registerWithPhone(
        phoneCode: String,
        phone: String,
        password: String,
        code: String
    ): Result<Unit> {
        return openApiDataSource.registerWithPhone(
            phoneCode = phoneCode, phone = phone, password = password, code = code
        )
    }

    override suspend fun sendEmailRegisterVerifyCode(email: String, lang: String): Result<Unit> {
        return openApiDataSource.sendEmailRegisterVerifyCode(email, lang)
    }

    override suspend fun registerWithEmail(
        email: String,
        password: String,
        code: String
    ): Result<Unit> {
        return openApiDataSource.registerWithEmail(email, password, code)
    }

    override suspend fun sendMobileDestroyVerifyCode(
        phoneCode: String,
        phone: String,
        lang: String
    ): Result<Unit> {
        return openApiDataSource.sendMobileDestroyVerifyCode(
            phoneCode = phoneCode, phone = phone, lang = lang
        )
    }

    override suspend fun destroyWithPhone(
        phoneCode: String,
        phone: String,
        code: String
    ): Result<Unit> {
        // Destroy calls do not clear the local token; callers must do that themselves, for example
        // through logout or deregister.
        return openApiDataSource.destroyWithPhone(
            phoneCode = phoneCode, phone = phone, code = code
        )
    }

    override suspend fun sendEmailDestroyVerifyCode(email: String, lang: String): Result<Unit> {
        return openApiDataSource.sendEmailDestroyVerifyCode(email, lang)
    }

    override suspend fun destroyWithEmail(email: String, code: String): Result<Unit> {
        return openApiDataSource.destroyWithEmail(email, code)
    }

    override suspend fun bindDevice(
        mac: String,
        productKey: String,
        devAlias: String,
        remark: String
    ): Result<Unit> {
        // map {} drops the server payload so only success or failure reaches the caller.
        return openApiDataSource.bindDeviceWithMac(mac, productKey, devAlias, remark).map { }
    }

    override suspend fun updateDeviceInfo(
        did: String,
        devAlias: String?,
        remark: String?
    ): Result<Unit> {
        return openApiDataSource.updateDeviceInfo(did, devAlias, remark).map { }
    }

    override suspend fun bindDeviceWithPasscode(
        deviceId: String,
        passcode: String
    ): Result<Unit> {
        return openApiDataSource.bindDevice(deviceId, passcode).map { }
    }

    override suspend fun unbindDevice(
        deviceId: String
    ): Result<Unit> {
        return openApiDataSource.unbindDevice(deviceId).map {
            // map is inline, so this return leaves unbindDevice itself. If a request for "abc"
            // succeeds but the response lists only "xyz", the caller gets GIZ_SDK_OTHERWISE.
            if (!it.successfulDeviceIds.contains(deviceId)) {
                return Result.failure(GizUserException.GIZ_SDK_OTHERWISE)
            }
        }
    }

    override suspend fun logout(): Result<Unit> {
        // The token is cleared whatever the server answers, and the server's result is still
        // returned to the caller.
        val result = openApiDataSource.logout()
        // 退出登录后 将用户令牌流数据置为空 以清空相关数据
        _userTokenStream.value = null
        return result
    }

    /**
     * The same shared StateFlow is handed to every subscriber. Under WhileSubscribed the upstream,
     * including the fetch loop, runs only while someone collects, and it starts again on
     * resubscription.
     */
    override fun subscribeUserState(): Flow<UserState> = userStateStream

    private fun userStateStream(): Flow<UserState> = _userTokenStream.transformLatest { token ->
        // 用TransformLatest的原因是由于其会丢弃旧的收集器并拉起新的收集器
        // 这样在登录的时候 会启动新的收集器查询用户信息
        // 而登出的时候 会取消之前的收集器

        if (token == null) {
            // 若token为空 视为未登录状态
            emit(UserState.NotLoggedIn)
        } else {
            /* 若token有值 视为登录中
            *  还需调用服务端接口获取用户信息
            *  用户信息返回才能认定为已登录
            * */
            emit(UserState.LoggingIn)

            // 获取用户信息 若失败则间隔1.5秒重试直到成功
            while (coroutineContext.isActive) {
                // The loop has no attempt limit. For example, two failures followed by a success
                // emit LoggingIn, wait about 3 seconds in total, then emit Logged.
                val userInfoResult = openApiDataSource.fetchUserInfo()
                userInfoResult.onSuccess {
                    emit(UserState.Logged(it))
                }.onFailure {
                    delay(1500L)
                }
                // The loop exits only on success; a failure has already waited 1.5 seconds before
                // it tries again. Cancellation by a newer token or by losing all subscribers also
                // ends it.
                if (userInfoResult.isSuccess) {
                    break
                }
            }
        }
    }
}
