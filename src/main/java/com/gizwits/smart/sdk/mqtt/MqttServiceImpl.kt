/*
 * Wraps one Paho MqttAsyncClient for a single broker. It exposes connection state as a StateFlow,
 * gives each subscription its own flow, and offers suspend publishing. initMqtt builds a fresh
 * client with a new random ID; connect launches a coroutine that connects once and then waits
 * until it is cancelled, disconnecting that client when cancelled. Failed connects and lost
 * connections both go to scheduleReconnect, which waits with a growing delay and then rebuilds the
 * client and reconnects, until disConnect turns auto-reconnect off. Paho listener callbacks are
 * bridged to coroutines with suspendCancellableCoroutine, and flags such as isStartConnection are
 * written from both Paho threads and IO coroutines.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

internal class MqttServiceImpl(
    parentJob: Job,
    val options: MqttServiceOptions,
) : MqttService {

    companion object {
        /**
         * Reconnect delays start at 1 second and double per attempt, capped at 6 seconds by
         * scheduleReconnect.
         */
        private const val RECONNECT_INITIAL_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_DELAY_MS = 6_000L
        private const val KEEP_ALIVE_SECONDS = 8
    }

    /**
     * A child of parentJob, so cancelling the parent also cancels the connect and reconnect
     * coroutines, while a failing child leaves its siblings running.
     */
    private val serviceJob = SupervisorJob(parentJob)
    private val serviceScope = CoroutineScope(serviceJob)
    /**
     * The coroutine that owns the live connection; cancelling it makes it disconnect the client it
     * captured.
     */
    private var connectServiceJob: Job? = null


    /**
     * Reassigned by every initMqtt call, so each rebuilt client connects under a new ID.
     */
    override var clientID: String = genClientID()

    private fun genClientID(): String {
        // A dash-free UUID is 32 hex characters; keeping 19 and adding "usr" gives a 22-character
        // ID, within the 23-character client ID limit of MQTT 3.1.
        val uid = UUID.randomUUID().toString().replace("-", "").substring(0, 19).lowercase()
        return "usr${uid}"
    }

    override val currentClientID: String
        get() = clientID

    private val serviceUri = "tcp://${options.serviceHost}:${options.servicePort}"
    private var mqttClient: MqttAsyncClient? = null
    /**
     * Set true by connect and false by disConnect; scheduleReconnect checks it before scheduling
     * and again after the delay.
     */
    private var allowAutoReconnect = true
    private var reconnectJob: Job? = null
    /**
     * Exponent for the backoff delay; reset to 0 after a successful connect and by disConnect.
     */
    private var reconnectAttempt = 0

    /**
     * Runs before the initializers of connectionStateStream, isStartConnection and
     * onlineEmitStream further down, so initMqtt must not read them here; the isStartConnection it
     * writes is set to false again by its own initializer.
     */
    init {
        initMqtt()
    }

    /**
     * Tears down the old client and installs a new, unconnected one with a fresh ID; connect must
     * be called afterwards to open it.
     */
    fun initMqtt() {
        GizLog.logger.d("run initmqtt")
        clientID = genClientID()
        connectServiceJob?.cancel()

        synchronized(this) {
            try {
                mqttClient?.disconnect()
            } catch (_: Exception) {
            }
            try {
                // Forced, so the old client is closed even while its disconnect is still pending.
                mqttClient?.close(true)
            } catch (_: Exception) {
            }
        }

        isStartConnection = false
        // Captured so that callback logs name the client they belong to, even after clientID has
        // moved on to a newer client.
        val currentClientID = clientID
        synchronized(this) {
            GizLog.logger.d("serviceUri: $serviceUri, clientID: $clientID")
            mqttClient = MqttAsyncClient(serviceUri, clientID, MemoryPersistence())
            mqttClient?.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    GizLog.logger.d("MQTT init success, $currentClientID")
                }

                // Clears the in-progress flag so the reconnect's call to connect is not rejected
                // as already connecting.
                override fun connectionLost(cause: Throwable?) {
                    GizLog.logger.d("MQTT connect lost, $cause, clientID: $currentClientID")
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    scheduleReconnect("connectionLost")
                }

                // Only messages without a per-subscription listener reach here; those subscribed
                // through subscribe are delivered to that call's flow.
                override fun messageArrived(topic: String, message: MqttMessage) {
                    GizLog.logger.d("recv mqtt message : $topic ${message.payload.toHexString()}")
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    // do nothing
                }

            })
        }
    }

    private val connectionStateStream = MutableStateFlow(false)
    override val connectionState: Boolean
        get() = connectionStateStream.value

    private var isStartConnection = false
    /**
     * Shares the monitor on this with initMqtt and subscribe. isStartConnection turns repeat calls
     * into no-ops until onSuccess, onFailure, the catch block or connectionLost clears it.
     */
    @Synchronized
    fun connect() {
        GizLog.logger.d("start connect mqtt")
        allowAutoReconnect = true
        if (isStartConnection) {
            GizLog.logger.d("mqtt client is connecting")
            return
        }
        isStartConnection = true
        try {
            connectServiceJob?.cancel()
        } catch (_: Exception) {
        }
        connectServiceJob = serviceScope.launch(Dispatchers.IO) {
            // Captured at launch, so if initMqtt later replaces mqttClient, this coroutine still
            // disconnects the client it connected.
            val client = mqttClient
            val options = MqttConnectOptions().also {
                this@MqttServiceImpl.options.username?.also { v -> it.userName = v }
                this@MqttServiceImpl.options.password?.also { v -> it.password = v.toCharArray() }
                // Paho's own reconnect is off; reconnection goes only through scheduleReconnect,
                // which builds a new client.
                it.isAutomaticReconnect = false
                // With a clean session and a new client ID on every rebuild, subscriptions do not
                // survive a reconnect and must be made again.
                it.isCleanSession = true
                it.maxReconnectDelay = RECONNECT_INITIAL_DELAY_MS.toInt()
                it.keepAliveInterval = KEEP_ALIVE_SECONDS
            }
            val connectSuccess = suspendCancellableCoroutine<Boolean> { continuation ->
                try {
                    client?.connect(options, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            GizLog.logger.d("mqtt connect success")
                            connectionStateStream.tryEmit(true)
                            isStartConnection = false
                            resetReconnectState()
                            continuation.resume(true) { }
                        }

                        override fun onFailure(
                            asyncActionToken: IMqttToken?,
                            exception: Throwable?
                        ) {
                            GizLog.logger.e("mqtt connect error $exception, $serviceUri")
                            connectionStateStream.tryEmit(false)
                            isStartConnection = false
                            continuation.resume(false)
                        }

                    })
                } catch (e: Exception) {
                    GizLog.logger.e(e)
                    connectionStateStream.tryEmit(false)
                    isStartConnection = false
                    continuation.resume(false)
                }
            }
            // Success needs no action here; a later loss of the connection is reported through
            // connectionLost.
            if (!connectSuccess) {
                scheduleReconnect("connectFailure")
            }
            try {
                // Holds the connection open until connect, initMqtt, disConnect or the parent job
                // cancels this coroutine.
                awaitCancellation()
            } catch (_: CancellationException) {
                // NonCancellable lets the cleanup run inside a coroutine that has already been
                // cancelled.
                withContext(NonCancellable) {
                    try {
                        client?.disconnect()
                    } catch (_: Exception) {
                    }
                    connectionStateStream.tryEmit(false)
                }
            }
        }
    }

    /**
     * Auto-reconnect is disabled first, so a connectionLost triggered by this disconnect does not
     * schedule a new attempt. The closed client stays in mqttClient until initMqtt replaces it.
     */
    fun disConnect() {
        allowAutoReconnect = false
        try {
            reconnectJob?.cancel()
            connectServiceJob?.cancel()
            mqttClient?.disconnect()
            mqttClient?.close()
        } catch (_: Exception) {
        }
        resetReconnectState()
        connectionStateStream.tryEmit(false)
        isStartConnection = false
    }

    /**
     * Only drops the reference; after this, subscribe, unsubscribe and publish take their
     * not-connected paths.
     */
    fun destroy() {
        mqttClient = null
    }

    private fun resetReconnectState() {
        reconnectAttempt = 0
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * Delay trace: attempt 0 becomes 1 with delay 1000 ms, then 2000 ms and 4000 ms; at attempt 4
     * the raw value of 8000 ms is capped to 6000 ms, and since 8000 is not below 6000 the attempt
     * count stays at 4 from then on.
     */
    private fun scheduleReconnect(reason: String) {
        if (!allowAutoReconnect) {
            GizLog.logger.d("skip mqtt reconnect, auto reconnect disabled")
            return
        }
        // Allows only one pending reconnect, so connectionLost and connectFailure arriving
        // together schedule a single attempt.
        if (reconnectJob?.isActive == true) {
            return
        }
        // stop growing once the delay has reached its cap, so the shift cannot overflow
        if (RECONNECT_INITIAL_DELAY_MS * (1L shl max(0, reconnectAttempt - 1)) < RECONNECT_MAX_DELAY_MS) {
            reconnectAttempt += 1
        }
        val delayMs =
            minOf(RECONNECT_INITIAL_DELAY_MS * (1L shl max(0, reconnectAttempt - 1)), RECONNECT_MAX_DELAY_MS)
        GizLog.logger.d("schedule mqtt reconnect. reason: $reason delay: ${delayMs}ms host: ${options.serviceHost}")
        reconnectJob = serviceScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Checked again because disConnect may have run during the delay.
            if (allowAutoReconnect && isActive) {
                initMqtt()
                connect()
            }
        }
    }

    /**
     * Starts as ("", false); this class only exposes it through subscribeOnlineEmit and never
     * emits to it.
     */
    internal val onlineEmitStream = MutableStateFlow<Pair<String, Boolean>>(Pair("", false))

    override fun subscribeOnlineEmit(): StateFlow<Pair<String, Boolean>> {
        return onlineEmitStream.asStateFlow()
    }

    override fun subscribeConnectionState(): StateFlow<Boolean> {
        return connectionStateStream.asStateFlow()
    }

    /**
     * Each call gets its own flow and listener. The flow has no replay, so messages arriving
     * before collection starts are lost, and a slow collector drops messages once its one-slot
     * buffer is full. If the client is not connected, the flow never emits.
     */
    override fun subscribe(topicFilter: String, qos: Int, callback: IMqttActionListener?): Flow<Pair<String, ByteArray>> {
        val resultStream = MutableSharedFlow<Pair<String, ByteArray>>(extraBufferCapacity = 1)
        val listener = IMqttMessageListener { topic, message ->
            GizLog.logger.d("recv mqtt message : $topic ${message.payload.toHexString()}")
            resultStream.tryEmit(Pair(topic, message.payload))
        }
        GizLog.logger.d("订阅Topic: $topicFilter")
        synchronized(this) {
            val client = mqttClient
            if (client != null && client.isConnected) {
                try {
                    // Errors thrown here are swallowed; callback is passed to Paho to report the
                    // result of the subscription.
                    client.subscribe(topicFilter, qos, null, callback, listener)
                } catch (e: Throwable) {
                    // don't care
                }
            } else {
                GizLog.logger.w("mqtt is not connect, cancel subscribe")
            }
        }
        return resultStream
    }

    /**
     * Does nothing when there is no connected client.
     */
    override fun unsubscribe(topicFilter: String) {
        synchronized(this) {
            val client = mqttClient
            if (client != null && client.isConnected) {
                try {
                    client.unsubscribe(topicFilter)
                } catch (e: Throwable) {
                    // don't care
                }
            }
        }
    }

    /**
     * Returns null on success or the failure as a value instead of throwing, including a
     * not-connected MqttException when no client is connected.
     */
    override suspend fun publish(topic: String, payload: ByteArray): Throwable? {
        return suspendCancellableCoroutine<Throwable?> { continuation ->
            try {
                val client = mqttClient
                if (client != null && client.isConnected) {
                    val message = MqttMessage(payload)
                    client.publish(topic, message, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            continuation.resume(null)
                        }

                        override fun onFailure(
                            asyncActionToken: IMqttToken,
                            exception: Throwable
                        ) {
                            continuation.resume(exception)
                        }

                    })
                } else {
                    // Paho defines the reason code as a Short, so it is converted to an Int for
                    // the constructor.
                    continuation.resume(MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt()))
                }
            } catch (e: Throwable) {
                continuation.resume(e)
            }
        }

    }
}
