/*
 * Maps each device command to its numeric code, which DeviceRequestCommand copies into cmd.
 */
package com.gizwits.smart.sdk.core.module.model

internal enum class DeviceCommandConstant(val commandCode: Int) {
    CONFIGURE_NETWORK(1),
    DISCOVERY_DEVICE(3),
    DISCOVERY_DEVICE_STATE(5),
    BIND_DEVICE(6),
    LOGIN_DEVICE(8),
    READ_DEVICE_INFO(19),
    CONFIGURE_NETWORK_STATE(25),
    OLD_DATA_POINT(144),
    NEW_DATA_POINT(147),
    CONNECTION_STATE(146),
    DEVICE_BINDING_STATE(269),
    RESET_REQ(97),
    RESET_RES(98),
    SET_RESET_REQ(99),
    SET_RESET_RES(100),

    /**
     * Uses the same code, 8, as LOGIN_DEVICE.
     */
    LOGIN_DEVICE_V5(8)
}
