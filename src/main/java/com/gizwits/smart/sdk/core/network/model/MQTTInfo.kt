/*
 * Gson model of an MQTT cluster endpoint; each field is nullable and defaults to an empty string
 * or zero.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class MQTTInfo(
    @SerializedName("clusterAddress")
    val clusterAddress: String? = "",
    @SerializedName("clusterMqttPort")
    val clusterMqttPort: Int? = 0,
    @SerializedName("clusterName")
    val clusterName: String? = "",
    @SerializedName("id")
    val id: String? = ""
)
