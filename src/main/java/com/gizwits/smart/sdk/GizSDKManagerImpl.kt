/*
 * Holds the SDK-wide state: the registration flag as a StateFlow, the active configuration, the
 * application context and a root supervisor job shared with the device and user managers.
 * initialize(context) comes first, because it sets the context that setDebug reads and hands
 * rootJob to both managers. initSDK(configuration) then fills in a default server and points the
 * data point repository and the open API data source at it. It also marks the SDK registered and
 * schedules the crash handler once. deregister undoes the registration, tears down the user
 * manager and then the device manager, and finally runs the onDeregister callbacks.
 */
package com.gizwits.smart.sdk

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object GizSDKManagerImpl {

    /**
     * Passed to both managers in initialize; as a supervisor job, one failing child does not
     * cancel its siblings.
     */
    val rootJob: Job = SupervisorJob()

    /** SDK 是否已注册 */
    internal val isRegisteredStream: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** 是否开启产品白名单 */
    private var isDeviceFilterEnabled: Boolean = true

    /**
     * deregister never resets this flag, so the crash handler is scheduled at most once per
     * process, even across repeated deregister and initSDK cycles.
     */
    private var isInitCrashHandler = false

    /**
     * Callbacks run at the end of deregister and are never removed; because this is a set, adding
     * the same lambda instance twice keeps one entry.
     */
    private val onDeregisterListeners: MutableSet<() -> Unit> = mutableSetOf()

    /** 只读的 SDK 注册状态流 */
    val isRegisteredStateStream: StateFlow<Boolean> = isRegisteredStream.asStateFlow()

    /**
     * Set by initialize; reading it earlier, for example through setDebug, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var applicationContext: Context

    /**
     * A null productKey returns null without touching the repository.
     */
    suspend fun getProductDataPointConfig(productKey: String?): String? {
        return DataPointConfigRepository.getInstance().getDataPointConfig(productKey ?: return null)
    }

    private lateinit var _configuration: GizConfiguration
    /**
     * Throws SDK_NOT_REGISTERED before initSDK and after deregister; the old configuration stays
     * in the backing field but this getter will not return it.
     */
    val configuration: GizConfiguration
        @Synchronized
        get() {
            if (!GizSDKManager.isRegistered()) {
                // SDK 未注册
                throw GizException.SDK_NOT_REGISTERED
            }
            return _configuration
        }

    /**
     * 获取SDK注册状态
     */
    // Not under this object's lock: GizDeviceManager asks while holding its own, and deregister
    // takes the two in the other order (a deadlock when a device is listed during deregister).
    fun isRegistered(): Boolean = isRegisteredStream.value

    /**
     * 初始化应用及SDK
     */
    internal fun initialize(context: Context) {
        // Keeping the application context rather than the given one stops this singleton from
        // holding on to an Activity.
        applicationContext = context.applicationContext
        GizDeviceManager.initialize(rootJob)
        GizUserManagerImpl.initialize(rootJob)
        GizLog.initializeTimber(isDebug = false, context)
        setupAppLifecycleObserver()
    }

    /**
     * Requires initialize to have run first, since it reads applicationContext.
     */
    internal fun setDebug(isDebug: Boolean) {
        GizLog.initializeTimber(isDebug, applicationContext)
    }

    @Synchronized
    internal fun initSDK(configuration: GizConfiguration) {
        GizLog.logger.i("SDK version: 1.5.8-contoso")
        // A repeat call only logs here; every step below still runs and replaces the configuration
        // and server info.
        if (isRegisteredStream.value) {
            // SDK 已注册
            GizLog.logger.i("SDK is Init")
        }

        // Mutates the caller's configuration object, and the two !! reads below rely on this
        // default being filled in.
        if (configuration.serverInfo == null) {
            configuration.serverInfo = GizConfiguration.defaultServer
        }
        this._configuration = configuration

        // 更新域名
        DataPointConfigRepository.getInstance().initWithDomain(configuration.serverInfo!!.openAPIInfo)
        OpenApiDataSource.updateServerInfo(configuration.serverInfo!!)

        // 更新注册状态
        isRegisteredStream.value = true

        initCrashHandler()
    }

    private fun setupAppLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // App 切换到前台
                GizLog.logger.i("App foreground")
            }

            override fun onStop(owner: LifecycleOwner) {
                // App 切换到后台
                GizLog.logger.i("App background")
            }
        })
    }

    /**
     * 初始化 Crash 处理器。
     *
     * 延时 1s 后再设置。
     */
    private fun initCrashHandler() {
        if (isInitCrashHandler) return
        isInitCrashHandler = true
        // GlobalScope is not a child of rootJob, so cancelling rootJob does not stop it; after one
        // second it replaces the process-wide default handler.
        GlobalScope.launch {
            delay(1000L)
            Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler())
        }
    }

    /**
     * 获取一个已注册的设备对象
     *
     * @param id 设备ID
     *
     * @return 可能返回 null
     */
    internal fun getRegisteredDevice(id: String): GizDevice? {
        return GizDeviceManager.getRegisteredDevice(id)
    }

    /**
     * With the filter on and registered, and productInfos holding "A": "A" gives true, "B" gives
     * false; with the filter off it gives true even when unregistered.
     */
    internal fun isValidProductKey(productKey: String): Boolean {
        // 未开启产品白名单
        if (!isDeviceFilterEnabled) return true

        // 未注册
        if (!isRegisteredStream.value) return false

        // 遍历白名单
        for (productInfo in _configuration.productInfos) {
            if (productKey == productInfo.productKey) {
                return true
            }
        }
        return false
    }

    /**
     * 获取用户管理器实例
     */
    internal fun getUserManager(): GizUserManager {
        return GizUserManagerImpl
    }

    fun onDeregister(block: () -> Unit) {
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    /**
     * 设置是否开启产品白名单
     */
    fun setDeviceFilterEnabled(enabled: Boolean) {
        // deregister sets this back to true.
        isDeviceFilterEnabled = enabled
    }

    /**
     * 意见反馈
     *
     * @param uploadLog 是否上传Log
     */
    suspend fun feedback(
        uploadLog: Boolean,
        contact: String?,
        content: String?,
    ): Result<Unit> {
        return GizLog.userFeedback(uploadLog, contact, content)
    }

    /**
     * 清除本地缓存数据，包括缓存的日志和数据点配置
     */
    suspend fun cleanCache(): Result<Unit> {
        GizLog.logger.i("cleanCache Start.")
        GizLog.cleanCache()
        DataPointConfigRepository.getInstance().cleanCache()
        GizLog.logger.i("cleanCache End.")
        // Returns success as soon as both cache calls return, whether or not the SDK is
        // registered.
        return Result.success(Unit)
    }

    /**
     * 注销SDK
     *
     * 框架销毁，回收已注册的相关资源，注销后必须重新初始化框架才能继续使用。
     */
    @Synchronized
    internal fun deregister() {
        // A second call, or a call before initSDK, returns here and does nothing.
        if (!isRegisteredStream.value) {
            return
        }

        // 更新状态
        isRegisteredStream.value = false
        // Resetting the filter means a following initSDK starts with the whitelist enabled.
        isDeviceFilterEnabled = true

        // 子模块注销
        GizUserManagerImpl.deregister()
        GizDeviceManager.deregister()

        // OnDeregister
        synchronized(onDeregisterListeners) {
            // The listeners run inside the set's lock, so an onDeregister call from another thread
            // waits until every listener has returned.
            onDeregisterListeners.forEach {
                it.invoke()
            }
        }
    }
}
