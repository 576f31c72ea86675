/*
 * Keeps an MQTT control channel for one device in step with the signed-in user and the device's
 * module profile. The init block combines the user token and profile streams, registers an MQTT
 * service, derives the dev2app and app2dev topics, and starts jobs that track device online events
 * and broker connection state. connectAsync subscribes to the report and answer topics, and a
 * successful subscription sets the module-login flag. subscribeStatus reports a status derived
 * from the token, the profile and that flag. writeData publishes to the app-to-device topic. The
 * topics must be set by the init collector before connectAsync does anything, and a broker
 * reconnect calls connectAsync again only while keepConnect is true.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.common.combineTransformLatest
import com.gizwits.smart.sdk.common.waitUntil
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.core.capacity.MqttCapability
import com.gizwits.smart.sdk.core.data.model.DeviceInfo
import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.module.GizBaseDeviceHandler
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAProgressData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

internal class GizMqttBaseDeviceHandler(associatedDevice: GizDeviceImpl) :
    GizBaseDeviceHandler(associatedDevice), MqttCapability {

    // 持续保持连接
    internal var keepConnect = false

    private val userTokenStream = GizUserManagerImpl.userTokenStream
    /**
     * The source of profile data for the MQTT registration, the status stream and the online-event
     * handler; onUpdateModuleProfile and online events write to it.
     */
    internal val moduleProfileStream = MutableStateFlow<GizMQTTModuleProfile?>(null)
    /**
     * Built during construction with Eagerly sharing, so it begins collecting at once and starts
     * as OFFLINE.
     */
    private var moduleCapacityStatusStream: StateFlow<CapacityStatus> =
        createModuleCapacityStatusStream(userTokenStream, moduleProfileStream, isModuleLoginStream)
    private var connectModuleJob: Job? = null
    internal var mqttService: MqttService? = null
    /**
     * lateinit because it is only known once a profile with a non-empty did arrives; connectAsync
     * checks isInitialized before using it.
     */
    internal lateinit var deviceReportTopic: String
    private var appToDeviceTopic: String? = null
    /**
     * Has the form dev2app/<did>/<clientID>, and connectAsync reads the client ID back from the
     * last path segment.
     */
    internal lateinit var deviceAnswerTopic: String
    /**
     * Parent of both topic collectors launched in connectAsync; cancelling it stops delivery of
     * received data.
     */
    private var subscribeJob: Job? = null

    // 订阅MQTT事件
    internal var mqttDeviceOnlineEventJob: Job? = null
    internal var mqttConnectStateEventJob: Job? = null

    /**
     * Every new token or profile pair cancels the previous collectLatest body, but the two event
     * jobs run in moduleScope rather than under that body, so the code cancels them by hand before
     * it starts new ones.
     */
    init {
        moduleScope.launch(Dispatchers.IO) {
            mqttServiceStream(userTokenStream, moduleProfileStream).collectLatest {
                // Nothing happens until both a token and a profile are present.
                val token: UserToken = it.first ?: return@collectLatest
                val gizMQTTModuleProfile = it.second ?: return@collectLatest
                mqttConnectStateEventJob?.cancel()
                mqttDeviceOnlineEventJob?.cancel()
                // The third option joins the app ID and user ID with '$' separators, and the token
                // is passed as the last option.
                mqttService = MqttServiceManager.registerMqttService(
                    MqttServiceOptions(
                        gizMQTTModuleProfile.serviceHost,
                        gizMQTTModuleProfile.servicePort,
                        "2\$${GizSDKManager.configuration.appID}\$${token.userId}",
                        token.token
                    )
                )
                // The service stays registered, but without a did no topics are derived and no
                // event jobs start, so connectAsync keeps skipping.
                if (gizMQTTModuleProfile.did.isNullOrEmpty()) {
                    GizLog.logger.w("moduleProfile.did is null or empty")
                    return@collectLatest
                }
                deviceReportTopic = "dev2app/" + gizMQTTModuleProfile.did
                deviceAnswerTopic =
                    "dev2app/" + gizMQTTModuleProfile.did + '/' + mqttService!!.clientID
                appToDeviceTopic = "app2dev/" + gizMQTTModuleProfile.did + '/' + mqttService!!.clientID
                try {

                    mqttDeviceOnlineEventJob = moduleScope.launch(Dispatchers.IO) {
                        mqttService!!.subscribeOnlineEmit().collect {
                            GizLog.logger.i("subscribeOnlineEmit online change ${it}")
                            // Only events whose first value matches the current profile's mac are
                            // applied; the second value is the new online flag.
                            if (it.first == moduleProfileStream.value?.mac) {
                                GizLog.logger.i("MQTT ONLINE CHANGE ${it.second}")
                                // A copy is changed and emitted instead of mutating the current
                                // value, so state-flow collectors receive a distinct profile and
                                // the status stream can re-evaluate.
                                moduleProfileStream.value?.let { old ->
                                    val newProfile = old.copy()
                                    newProfile.isOnline = it.second
                                    moduleProfileStream.tryEmit(newProfile)
                                }
                            }
                        }
                    }
                    mqttConnectStateEventJob = moduleScope.launch(Dispatchers.IO) {
                        // Seeds the current state before subscribing, so the first emitted state
                        // is compared against a real baseline.
                        isConnectToModuleStream.value = mqttService!!.connectionState
                        mqttService!!.subscribeConnectionState()
                            .onEach { state ->
                                val currentState = isConnectToModuleStream.value
                                GizLog.logger.i(
                                    "on subscribeConnectionState, state: $state currentState: $currentState"
                                )
                                isConnectToModuleStream.value = state
                                // Only actual transitions act. On a rise to connected with
                                // keepConnect set, the topics are subscribed again. On a drop, the
                                // topic collectors are cancelled and the login flag is cleared,
                                // which moves the status from ONLINE_CONTROLLABLE to ONLINE.
                                if (currentState != state) {
                                    if (state && keepConnect) {
                                        this@GizMqttBaseDeviceHandler.connectAsync()
                                    }
                                    if (!state) {
                                        subscribeJob?.cancel()
                                        isModuleLoginStream.value = false
                                    }
                                }
                            }
                            .collect()
                    }
                } catch (e: Exception) { // 意味着订阅失败，需要取消订阅
                    GizLog.logger.e(e)
                    GizLog.logger.w("destroy device mqtt")
                    isModuleLoginStream.value = false
                    // Runs only when starting the event jobs throws; it clears both dev2app
                    // subscriptions.
                    mqttService!!.unsubscribe(deviceReportTopic)
                    mqttService!!.unsubscribe(deviceAnswerTopic)
                }
            }
        }
    }

    /**
     * Always returns success. It prefers version data fetched by mac and product key, and falls
     * back to the versions cached in the profile, each of which may be null, when the mac or
     * product key is missing or the fetch fails.
     */
    override suspend fun getDeviceInfo(): Result<DeviceInfoData> {
        val profile = moduleProfile
        val mac = profile?.mac
        if (mac != null && associatedDevice.get(DeviceAttribute.ProductKey) != null) {
            val result = openApiDataSource.fetchDeviceVersionInfo(
                mac,
                associatedDevice.productKey
            ).getOrNull()
            if (result != null) {
                return Result.success(
                    DeviceInfo(
                        result.moduleHardVersion,
                        result.moduleSoftVersion,
                        result.mcuHardVersion,
                        result.mcuSoftVersion,
                        productKey = associatedDevice.productKey
                    )
                )
            }
        }
        return Result.success(
            DeviceInfo(
                moduleHardVersion = profile?.moduleHardVer,
                moduleSoftVersion = profile?.moduleSoftVer,
                mcuHardVersion = profile?.mcuHardVer,
                mcuSoftVersion = profile?.mcuSoftVer,
                productKey = associatedDevice.productKey
            )
        )
    }

    /**
     * keepConnect is set first so that later broker reconnects also subscribe again.
     */
    override suspend fun connect(): Result<Unit> {
        GizLog.logger.i("run mqtt connect")
        keepConnect = true
        this.connectAsync()
        if (isModuleLoginStream.value) {
            return Result.success(Unit)
        }
        // Polls the login flag every 100 ms. withTimeoutOrNull yields null only when
        // CONNECT_TIMEOUT elapses first, and that case maps to a connection-refused failure.
        withTimeoutOrNull(CONNECT_TIMEOUT) {
            while (!isModuleLoginStream.value) {
                delay(100)
            }
        } ?: return Result.failure(GizConnectException.GIZ_SDK_CONNECTION_REFUSED)
        return Result.success(Unit)
    }

    /**
     * Synchronized because connect and the connection-state collector can both call it, and it
     * reads and rewrites the topic fields.
     */
    @Synchronized
    override fun connectAsync() {
        GizLog.logger.i("run connectAsync")
        // 幂等
        val isModuleLoginFlag = isModuleLoginStream.value
        val mqttServiceNullFlag = mqttService == null
        val reportTopicInitFlag = ::deviceReportTopic.isInitialized
        val answerTopicInitFlag = ::deviceAnswerTopic.isInitialized
        val connectedFlag = mqttService?.connectionState == true
        // Repeated calls are harmless: an existing login, a missing service or topics that are not
        // yet derived all return with only a log line.
        if (
            isModuleLoginFlag
            || mqttServiceNullFlag
            || !reportTopicInitFlag
            || !answerTopicInitFlag
        ) {
            GizLog.logger.d(
                "skip subscribe dev2app topic, " +
                    "isModuleLogin=$isModuleLoginFlag, " +
                    "mqttServiceNull=$mqttServiceNullFlag, " +
                    "reportTopicInit=$reportTopicInitFlag, " +
                    "answerTopicInit=$answerTopicInitFlag, " +
                    "connected=$connectedFlag"
            )
            return
        }
        // When the broker is not connected, subscribing is left to the connection-state collector,
        // which calls this method again on the rise if keepConnect is set.
        if (!connectedFlag) {
            GizLog.logger.d(
                "skip subscribe dev2app topic, mqtt not connected yet. " +
                    "reportTopic=$deviceReportTopic, " +
                    "answerTopic=$deviceAnswerTopic"
            )
            return
        }

        // For example, if the answer topic is dev2app/abc/c1 and the service now reports c2, both
        // topics are rebuilt with did abc: dev2app/abc/c2 and app2dev/abc/c2.
        val currentClientID = deviceAnswerTopic.split("/").last()
        val mqttClientID = mqttService!!.currentClientID
        GizLog.logger.d("currentClientID: $currentClientID, mqttClientID: $mqttClientID")
        if (currentClientID != mqttClientID) {
            GizLog.logger.d("clientID不同，更新topic")
            deviceAnswerTopic = "dev2app/${deviceAnswerTopic.split("/")[1]}/$mqttClientID"
            appToDeviceTopic = "app2dev/${deviceAnswerTopic.split("/")[1]}/$mqttClientID"
        }

        val lastConnectModuleJob = connectModuleJob
        subscribeJob = moduleScope.launch(Dispatchers.IO) {
            lastConnectModuleJob?.cancelAndJoin()
            // Does not subscribe until a profile is present in the stream.
            waitUntil(moduleProfileStream) { it != null }

            // Uses QoS 0. The returned flow yields pairs whose second element is the payload, and
            // the payload goes to onReceiveData. launchIn(this) makes the collector a child of
            // subscribeJob.
            mqttService!!.subscribe(
                deviceReportTopic,
                0,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        GizLog.logger.i(
                            "subscribe deviceReportTopic success $deviceReportTopic"
                        )
                        // Success on either topic sets the login flag and failure on either clears
                        // it, so the flag reflects whichever callback arrives last.
                        isModuleLoginStream.value = true
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        isModuleLoginStream.value = false
                        GizLog.logger.i(
                            exception,
                            "subscribe deviceReportTopic fail $deviceReportTopic"
                        )
                    }
                }
            ).onEach {
                onReceiveData(it.second)
            }.launchIn(this)

            mqttService!!.subscribe(
                deviceAnswerTopic,
                0,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        isModuleLoginStream.value = true
                        GizLog.logger.i(
                            "subscribe deviceAnswerTopic success $deviceAnswerTopic"
                        )
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        isModuleLoginStream.value = false
                        GizLog.logger.i(
                            exception,
                            "subscribe deviceAnswerTopic fail $deviceAnswerTopic"
                        )
                    }
                }
            ).onEach {
                onReceiveData(it.second)
            }.launchIn(this)
        }
    }

    /**
     * Clearing keepConnect stops the connection-state collector from subscribing again. The topics
     * are only unsubscribed when logged in, and the login flag is only set after connectAsync has
     * confirmed both topics are initialized.
     */
    override suspend fun disConnect(): Result<Unit> {
        GizLog.logger.i("run mqtt device disConnect")
        keepConnect = false
        if (!isModuleLoginStream.value) {
            return Result.success(Unit)
        }
        isModuleLoginStream.value = false
        mqttService?.unsubscribe(deviceReportTopic)
        mqttService?.unsubscribe(deviceAnswerTopic)
        return Result.success(Unit)
    }

    override fun subscribeStatus(): StateFlow<CapacityStatus> {
        return moduleCapacityStatusStream
    }

    override suspend fun startUpgrade(
        firmwareType: GizOTAFirmwareType,
        processHandler: (OTAProgressData) -> Unit,
    ): Result<Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun cancelUpgrade(): Result<Unit> {
        TODO("Not yet implemented")
    }

    /**
     * For example, a present token and an online profile with the login flag false give ONLINE; a
     * null profile, an offline profile or a null token gives OFFLINE whatever the login flag is.
     */
    private fun createModuleCapacityStatusStream(
        userTokenStream: Flow<UserToken?>,
        moduleProfileStream: Flow<GizMQTTModuleProfile?>,
        isModuleLoginStream: Flow<Boolean>,
    ): StateFlow<CapacityStatus> {
        return combineTransformLatest(
            userTokenStream,
            moduleProfileStream,
            isModuleLoginStream
        ) { userToken, moduleProfile, isModuleLogin ->
            if (moduleProfile == null || !moduleProfile.isOnline || userToken == null) {
                emit(CapacityStatus.OFFLINE)
            } else {
                if (isModuleLogin) {
                    emit(CapacityStatus.ONLINE_CONTROLLABLE)
                } else {
                    emit(CapacityStatus.ONLINE)
                }
            }
        }.distinctUntilChanged().stateIn(
            moduleScope,
            SharingStarted.Eagerly,
            CapacityStatus.OFFLINE
        )
    }

    /**
     * combine emits only once both sources have emitted, and then on every change of either; null
     * members are passed through for the init collector to filter out.
     */
    private fun mqttServiceStream(
        userTokenStream: Flow<UserToken?>,
        moduleProfileStream: Flow<GizMQTTModuleProfile?>,
    ): Flow<Pair<UserToken?, GizMQTTModuleProfile?>> {
        return combine(userTokenStream, moduleProfileStream) { userToken, moduleProfile ->
            return@combine Pair(userToken, moduleProfile)
        }
    }

    /**
     * Checks the broker connection before the topic subscription, so each missing precondition
     * returns its own error without attempting a publish.
     */
    override suspend fun writeData(data: ByteArray): GizCtrlException? {
        if (!isConnectToModuleStream.value) {
            return GizCtrlException.GIZ_MQTT_SUBSCRIBE_NO_SESSION
        }
        if (!isModuleLoginStream.value) {
            return GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED
        }

        return try {
            GizLog.logger.i("start write data to MQTT: ${data.toHexString()}")
            // A non-null result from publish is reported as a control failure; a null result makes
            // this method return null, meaning success. Any thrown error is also reported as a
            // control failure.
            mqttService!!.publish(appToDeviceTopic!!, data)?.let { GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED }
        } catch (e: Throwable) {
            GizCtrlException.GIZ_SDK_DEVICE_CONTROL_FAILED
        }
    }

    internal fun onUpdateModuleProfile(gizMQTTModuleProfile: GizMQTTModuleProfile) {
        GizLog.logger.i("onUpdateModuleProfile $gizMQTTModuleProfile")
        // Skips the emit when isSame matches the current value. An emitted profile triggers a new
        // MQTT registration in the init collector and a status re-evaluation.
        if (!gizMQTTModuleProfile.isSame(moduleProfileStream.value)) {
            moduleProfileStream.tryEmit(gizMQTTModuleProfile)
        }
    }

    override val moduleProfile: GizMQTTModuleProfile?
        get() = moduleProfileStream.value

    override fun subscribeModuleProfile(): StateFlow<GizMQTTModuleProfile?> {
        return moduleProfileStream.asStateFlow()
    }

    /**
     * Returns at once. The launched coroutine disconnects first and then cancels moduleScope,
     * which ends the init collector, the event jobs and any subscription jobs.
     */
    override fun deregister() {
        CoroutineScope(Dispatchers.Main).launch {
            disConnect()
            moduleScope.cancel()
        }
    }
}
