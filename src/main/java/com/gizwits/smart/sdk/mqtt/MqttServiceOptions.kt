package com.gizwits.smart.sdk.mqtt

/**
 * Data class representing the MQTT service options.
 *
 * @property serviceHost The host of the MQTT service.
 * @property servicePort The port of the MQTT service.
 * @property username The username for MQTT service authentication (optional).
 * @property password The password for MQTT service authentication (optional).
 */
data class MqttServiceOptions(
    val serviceHost: String,
    val servicePort: Int,
    val username: String? = null,
    val password: String? = null,
)
