/*
 * Keeps an application-wide list of bound devices as a state flow and links each listed device to
 * an MQTT device handler. initialize builds the list stream once and shares it eagerly in
 * factoryScope; the stream re-runs when the user token changes or either refresh signal emits a
 * new Date. Each run fetches the list over the open API, retrying every 1.5 s, registers each
 * entry as a device, stores its attributes and pushes a module profile into its handler. Devices
 * that drop out of the list between runs are disconnected and marked unbound. initialize must run
 * before subscribeBoundDeviceList or queryBoundDevices, because the stream field is lateinit.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizDeviceManager
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.GizMQTTModuleProfile
import com.gizwits.smart.sdk.core.data.model.UserToken
import com.gizwits.smart.sdk.core.module.GizBaseHandler
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.gizwits.smart.sdk.log.GizLog
import java.util.Date
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

object GizMqttModuleFactory : GizBaseHandler() {
    private val openApiDataSource = OpenApiDataSource.getInstance()

    private val servicePort = 1883
    /**
     * Holds the Date of the latest local refresh request. As a state flow it ignores a value equal
     * to its current one, so two requests in the same millisecond count as one. It starts with a
     * value, so the combine below can fire before any request is made.
     */
    private val refreshSignalStream = MutableStateFlow(Date())
    /**
     * Assigned only in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var boundDeviceListStream: StateFlow<List<GizDevice>>

    override fun initialize() {
        // Eagerly starts collecting in factoryScope at once, so the first fetch runs even with no
        // subscribers, and readers see emptyList until the first run completes.
        boundDeviceListStream = boundDeviceListStream(
            GizUserManagerImpl.userTokenStream,
            GizUserManagerImpl.refreshSignalStream,
            refreshSignalStream
        ).stateIn(
            factoryScope,
            SharingStarted.Eagerly,
            emptyList()
        )

        GizUserManagerImpl.userTokenStream.combine(
            GizSDKManagerImpl.isRegisteredStateStream
        ) { userToken, isRegistered ->
            if (userToken != null && isRegistered) {
                GizSDKManagerImpl.configuration.serverInfo?.openAPIInfo
            }
        }.launchIn(factoryScope)
    }

    override fun deregister() {
    }

    fun subscribeBindEvent(): StateFlow<Pair<String, Boolean>> = MqttServiceManager.bindEventStream.asStateFlow()


    internal fun subscribeBoundDeviceList() : StateFlow<List<GizDevice>> = boundDeviceListStream

    internal fun refreshBoundDeviceList() {
        refreshSignalStream.tryEmit(Date())
    }

    internal suspend fun queryBoundDevices(): List<GizDevice> {
        refreshBoundDeviceList()
        // first { true } returns whatever value the state flow holds when collection starts, which
        // can be the list from a run made before the refresh requested above.
        return subscribeBoundDeviceList().first { true }
    }

    private fun boundDeviceListStream(
        userTokenStream: StateFlow<UserToken?>,
        userRefreshSignalStream: Flow<Date>,
        refreshSignalStream: Flow<Date>
    ): Flow<List<GizDevice>> {
        // Device list of the previous run. Only onEach below reads and replaces it, and it lives
        // as long as the returned flow, which stateIn collects once.
        var lastDeviceList: List<GizDeviceImpl> = emptyList()
        // transformLatest cancels the block for an older token when a new one arrives.
        // MqttServiceManager.deregister runs for every token value, including the first and null,
        // and a missing or empty token string is passed on as null.
        return userTokenStream.transformLatest { userToken ->
            MqttServiceManager.deregister()
            if (userToken?.token != null && !userToken.token.isNullOrEmpty()) {
                emit(userToken)
            } else {
                emit(null)
            }
        }
            .combine(refreshSignalStream) { userToken, _ ->
                userToken
            }.combine(userRefreshSignalStream) { userToken, _ ->
                if (userToken == null) {
                    // With no usable token the run yields an empty list at once, which makes
                    // onEach unbind every device from the previous run.
                    return@combine emptyList()
                }
                GizLog.logger.d("Start fetchBoundDeviceList")
                // Retry every 1.5 s until the list is fetched or the coroutine is no longer active
                while (true) {
                    // Each pass makes one request. Success returns from the combine block, code
                    // 505 returns an empty list, and any other failure falls through to the delay
                    // and another pass.
                    openApiDataSource.fetchBoundDeviceList()
                        .onSuccess { boundDeviceListEntity ->
                            GizLog.logger.d("FetchBoundDeviceList Success, Length: ${boundDeviceListEntity.boundDeviceList.size}")
                            // mapNotNull drops entries for which registerDevice returns null; for
                            // example, 3 server entries with one null registration give 2 devices.
                            return@combine boundDeviceListEntity.boundDeviceList.mapNotNull { boundDeviceEntity ->
                                GizDeviceManager.registerDevice(
                                    productKey = boundDeviceEntity.productKey,
                                    mac = boundDeviceEntity.mac,
                                    isValidateProductKey = true
                                )?.apply {
                                    this.set(DeviceAttribute.ProductName, boundDeviceEntity.productName)
                                    this.set(DeviceAttribute.DevicePasscode, boundDeviceEntity.devicePasscode)
                                    this.set(DeviceAttribute.DeviceId, boundDeviceEntity.did)
                                    this.set(DeviceAttribute.Remark, boundDeviceEntity.remark)
                                    this.set(DeviceAttribute.Name, boundDeviceEntity.name ?: "")
                                    this.set(DeviceAttribute.IsBind, true)
                                    this.set(DeviceAttribute.Sno, boundDeviceEntity.sno)

                                    // Double-checked creation: the unlocked check skips the lock
                                    // in the common case, and the check inside the lock stops this
                                    // block and onEach from both installing a handler on one
                                    // device. The lock is the single MqttCapacity key object, so
                                    // handler creation is serialised across all devices.
                                    if (this[DeviceAttribute.MqttCapacity] == null) {
                                        synchronized(DeviceAttribute.MqttCapacity) {
                                            if (this[DeviceAttribute.MqttCapacity] == null) {
                                                this[DeviceAttribute.MqttCapacity] = GizMqttBaseDeviceHandler(this)
                                            }
                                        }
                                    }

                                    (this[DeviceAttribute.MqttCapacity] as GizMqttBaseDeviceHandler).onUpdateModuleProfile(
                                        GizMQTTModuleProfile(
                                            did = boundDeviceEntity.did,
                                            mac = boundDeviceEntity.mac,
                                            sno = boundDeviceEntity.sno,
                                            name = boundDeviceEntity.name ?: "",
                                            remark = boundDeviceEntity.remark ?: "",
                                            isOnline = boundDeviceEntity.isOnline,
                                            serviceHost = boundDeviceEntity.serviceHost,
                                            servicePort = boundDeviceEntity.servicePort,
                                            mcuHardVer = boundDeviceEntity.mcuHardVer,
                                            mcuSoftVer = boundDeviceEntity.mcuSoftVer,
                                            moduleHardVer = boundDeviceEntity.moduleHardVer,
                                            moduleSoftVer = boundDeviceEntity.moduleSoftVer
                                        )
                                    )
                                }
                            }
                        }.onFailure {
                            // A failure that is not a GizOpenApiException fails the cast. The
                            // ClassCastException is caught and logged, and code 500 is used, so
                            // that failure is retried like any other non-505 error.
                            val code = try {
                                (it as GizOpenApiException).errorCode
                            } catch (e: Exception) {
                                GizLog.logger.e(e, "fetchBoundDeviceList fail")
                                500
                            }
                            // Code 505 ends the retries with an empty list, which unbinds every
                            // device from the previous run.
                            if (code == 505) {
                                return@combine emptyList()
                            } else {
                                GizLog.logger.e(it, "fetchBoundDeviceList fail")
                            }
                        }
                    // delay throws when the coroutine is cancelled, so cancellation can also end
                    // the loop here.
                    delay(1500L)
                    // A new token or a logout ends the retries; the next run of this block takes
                    // it up.
                    if (!coroutineContext.isActive || userTokenStream.value != userToken) {
                        break
                    }
                    GizLog.logger.d("Start fetchBoundDeviceList")
                }
                // Reached only when the loop breaks: the coroutine is no longer active, or the token
                // changed.
                return@combine emptyList()
            }
            .onEach { list ->
                // Devices that are no longer bound get disconnected and marked as unbound
                lastDeviceList.minus(list).forEach { gizDevice ->
                    if (gizDevice[DeviceAttribute.MqttCapacity] == null) {
                        // A device that dropped from the list may never have had a handler, so one
                        // is created under the same lock before disConnect is called.
                        synchronized(DeviceAttribute.MqttCapacity) {
                            if (gizDevice[DeviceAttribute.MqttCapacity] == null) {
                                gizDevice[DeviceAttribute.MqttCapacity] = GizMqttBaseDeviceHandler(gizDevice)
                            }
                        }
                    }
                    (gizDevice[DeviceAttribute.MqttCapacity] as GizMqttBaseDeviceHandler).disConnect()
                    gizDevice.set(DeviceAttribute.IsBind, false)

                }
                // minus compares devices with equals: a previous [A, B] and a new [B] disconnect
                // and unbind only A. The copy stored here is the baseline for the next run.
                lastDeviceList = list.toList()
            }
    }

    private fun connectMqtt(
        userToken: UserToken,
        serviceHost: String,
        servicePort: Int
    ) {
        MqttServiceOptions(
            serviceHost,
            servicePort,
            "2$" + GizSDKManager.configuration.appID + "$" + userToken.userId,
            userToken.token
        ).apply {
            MqttServiceManager.registerMqttService(this)
        }
    }

}
