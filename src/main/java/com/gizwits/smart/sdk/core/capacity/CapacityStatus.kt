/*
 * Connection states of a capability; toInt maps them to 0, 1 and 2 in declaration order.
 */
package com.gizwits.smart.sdk.core.capacity

enum class CapacityStatus {
    OFFLINE,
    ONLINE,
    ONLINE_CONTROLLABLE;

    fun toInt(): Int {
        return when (this) {
            OFFLINE -> 0
            ONLINE -> 1
            ONLINE_CONTROLLABLE -> 2
        }
    }
}
