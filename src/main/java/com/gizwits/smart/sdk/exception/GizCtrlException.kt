/*
 * Groups device-control errors as reusable companion instances, covering timeouts, invalid
 * commands, missing subscriptions, unavailable Bluetooth services and data point decoding.
 */
package com.gizwits.smart.sdk.exception

open class GizCtrlException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {
    companion object {
        private const val serialVersionUID = -8827L
        val GIZ_SDK_REQUEST_TIMEOUT = GizCtrlException("GIZ_SDK_REQUEST_TIMEOUT", 8308)
        val GIZ_SDK_DEVICE_CONTROL_FAILED = GizCtrlException("GIZ_SDK_DEVICE_CONTROL_FAILED", 8034)

        val GIZ_SDK_DATAPOINT_PARSE_FAILED = GizCtrlException("GIZ_SDK_DATAPOINT_PARSE_FAILED", 8203)
        val GIZ_SDK_DEVICE_NOT_READY = GizCtrlException("GIZ_SDK_DEVICE_NOT_READY", 8031)
        /**
         * Its code 100100 lies outside the four-digit range used by every other entry here.
         */
        val GIZ_MQTT_SUBSCRIBE_NO_SESSION = GizCtrlException("GIZ_MQTT_SUBSCRIBE_NO_SESSION", 100100)

        val GIZ_SDK_DEVICE_NOT_SUBSCRIBED = GizCtrlException("GIZ_SDK_DEVICE_NOT_SUBSCRIBED", 8029)
        val GIZ_SDK_BLE_CANNOT_FIND_DEVICE_SERVER_OR_CHARACTERISTICS =  GizCtrlException("Bluetooth service is not available", 8287)
        val GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND = GizCtrlException("GIZ_SDK_DEVICE_CONTROL_WITH_INVALID_COMMAND", 8033)

        /**
         * The message text differs from the constant's name, so callers reading the message see
         * different wording from the name.
         */
        val GIZ_SDK_PRODUCTKEY_NOT_IN_SPECIFY = GizCtrlException("Unsupported data point type", 8250)

        val UNKNOWN_DECODE_EXCEPTION = GizCtrlException("Unknown decode exception", 8100)
    }
}
