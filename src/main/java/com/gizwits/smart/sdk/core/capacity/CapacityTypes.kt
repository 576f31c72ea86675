/*
 * Names the three transport kinds: Bluetooth, local network and MQTT.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityTypes {
    BLE, LAN, MQTT,
}
