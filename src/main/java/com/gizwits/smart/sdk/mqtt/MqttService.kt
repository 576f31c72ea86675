/*
 * Sets out the contract for a Paho-based MQTT client. Subscriptions arrive as flows of topic and
 * payload pairs. Publishing gives back a nullable Throwable instead of throwing. Connection and
 * online state come as StateFlows.
 */
package com.gizwits.smart.sdk.mqtt

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import org.eclipse.paho.client.mqttv3.IMqttActionListener

interface MqttService {

    /**
     * QoS defaults to 0, and the Paho action listener is optional.
     */
    fun subscribe(
        topicFilter: String,
        qos: Int = 0,
        callback: IMqttActionListener? = null
    ): Flow<Pair<String, ByteArray>>

    val clientID: String

    val currentClientID: String

    val connectionState: Boolean

    suspend fun publish(topic: String, payload: ByteArray): Throwable?

    fun subscribeConnectionState(): StateFlow<Boolean>

    fun subscribeOnlineEmit(): StateFlow<Pair<String, Boolean>>

    /**
     * Cancel a Subscription
     *
     * @param topicFilter a Subscription
     */
    fun unsubscribe(topicFilter: String)

}
