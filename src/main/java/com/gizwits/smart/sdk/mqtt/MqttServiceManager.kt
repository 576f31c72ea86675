/*
 * Keeps one MqttServiceImpl per service host, connecting it on first registration and handing the
 * same instance back afterwards. Each time a service reports it is connected, the manager
 * subscribes to that client's service-to-app topic and routes incoming messages by command: bind
 * changes go to bindEventStream and trigger a bound-device refresh, and online changes go to the
 * service's onlineEmitStream. initialize must run before registerMqttService, because managerJob
 * and managerScope are lateinit. Collection jobs are kept per host so deregistration can cancel
 * them before disconnecting.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.mqtt.parser.SerBindParse
import com.gizwits.smart.sdk.mqtt.parser.SerOnlineParse
import com.gizwits.smart.sdk.parser.BaseParser
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

object MqttServiceManager {
    private var mqttServiceMap: MutableMap<String, MqttServiceImpl> = mutableMapOf()
    /**
     * As a StateFlow this keeps only the latest pair, and a value equal to the current one is not
     * emitted again, so a repeated identical bind event reaches collectors once.
     */
    internal val bindEventStream: MutableStateFlow<Pair<String, Boolean>> =
        MutableStateFlow(Pair("", false))

    // Manages the coroutine scope for the MqttServiceManager class.
    private lateinit var managerJob: Job
    internal lateinit var managerScope: CoroutineScope

    // Manages the mapping between service hosts and job scopes for handling service-to-app messages.
    private val serviceTopicJobMap: MutableMap<String, Job> = ConcurrentHashMap()

    internal fun initialize(parentJob: Job) {
        // The SupervisorJob lets one failed child coroutine end without cancelling the others,
        // while cancelling parentJob still cancels everything here.
        managerJob = SupervisorJob(parentJob)
        managerScope = CoroutineScope(managerJob)
    }

    @Synchronized
    fun registerMqttService(options: MqttServiceOptions): MqttService {
        // Services are looked up by serviceHost alone, so a second call with the same host but a
        // different port or credentials returns the existing service.
        var mqttServiceImpl = mqttServiceMap[options.serviceHost]
        if (mqttServiceImpl == null) {
            GizLog.logger.i("run mqtt registerMqttService $options")
            mqttServiceImpl = MqttServiceImpl(managerJob, options)
            mqttServiceImpl.connect()
            mqttServiceImpl.subscribeConnectionState().onEach {
                // Only connected states act; on a reconnect the previous topic job is cancelled
                // first, so each host keeps at most one message collector.
                if (it) {
                    // For a clientID of abc this gives ser2cli_res/abc/#, where # matches every
                    // subtopic under that client.
                    val serviceToAppTopic = "ser2cli_res/" + mqttServiceImpl.clientID + "/#"
                    GizLog.logger.i("start subscribe serviceToAppTopic $serviceToAppTopic")
                    serviceTopicJobMap[options.serviceHost]?.cancel()
                    // Subscribe to the service topic and start collecting messages
                    serviceTopicJobMap[options.serviceHost] =
                        mqttServiceImpl.subscribe(serviceToAppTopic, 0, object : IMqttActionListener {
                            override fun onSuccess(asyncActionToken: IMqttToken?) {
                                GizLog.logger.i("subscribe serviceToAppTopic success")
                            }

                            override fun onFailure(
                                asyncActionToken: IMqttToken?, exception: Throwable?
                            ) {
                                GizLog.logger.i(
                                    exception,
                                    "subscribe serviceToAppTopic fail ${asyncActionToken!!.client.clientId}"
                                )
                            }
                        }).onEach { (topic, message) ->
                            GizLog.logger.i("get server to app message: $topic ${message.toHexString()}")
                            val baseParser = BaseParser()
                            baseParser.parse(message)
                            // BaseParser is used only to read the command; commands other than the
                            // two below are ignored.
                            when (baseParser.cmd) {
                                // Device binding command
                                0x010D -> {
                                    val serBindParse = SerBindParse()
                                    serBindParse.parse(message)
                                    bindEventStream.value = Pair(serBindParse.did, serBindParse.isBind)
                                    GizLog.logger.i("get device binding state, isBind: ${serBindParse.isBind}")
                                    // Re-query the bound device list
                                    GizSDKManager.refreshBoundDeviceList()
                                }
                                // Device online state change command
                                0x0092 -> runCatching {
                                    val serOnlineParse = SerOnlineParse()
                                    serOnlineParse.parse(message)
                                    GizLog.logger.i("get device online state change, isOnline: ${serOnlineParse.isOnline}")
                                    mqttServiceImpl.onlineEmitStream.value =
                                        Pair(serOnlineParse.mac, serOnlineParse.isOnline)
                                }
                            }
                        }.launchIn(managerScope)
                }
            }.launchIn(managerScope)
            // The map is written inside the synchronized method, so concurrent callers for one
            // host cannot create two services.
            mqttServiceMap[options.serviceHost] = mqttServiceImpl
        }
        GizLog.logger.i("mqtt registerMqttService is running $options")
        return mqttServiceImpl
    }

    @Synchronized
    fun deregisterMqttService(options: MqttServiceOptions) {
        GizLog.logger.i("run mqtt deregisterMqttService")
        // Deregistering a host that was never registered returns without doing anything.
        val service = mqttServiceMap[options.serviceHost] ?: return
        // Cancel collection of service-to-app messages
        serviceTopicJobMap.remove(options.serviceHost)?.cancel()
        service.disConnect()
        mqttServiceMap.remove(options.serviceHost)
    }

    internal fun deregister() {
        GizLog.logger.i("run mqtt deregister")
        mqttServiceMap.forEach {
            // Cancel collection of service-to-app messages
            serviceTopicJobMap.remove(it.key)?.cancel()
            it.value.disConnect()
            it.value.destroy()
        }
        // Replacing the map means a later registerMqttService for any host builds and connects a
        // new service.
        mqttServiceMap = mutableMapOf()
    }
}
