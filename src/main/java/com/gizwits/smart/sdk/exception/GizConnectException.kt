/*
 * Holds ready-made connection errors, including Bluetooth permission and UUID cases, as shared
 * instances. The class is open, so subtypes can extend it.
 */
package com.gizwits.smart.sdk.exception

open class GizConnectException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {
        private const val serialVersionUID = -1827L
        val GIZ_SDK_CONNECTION_REFUSED = GizConnectException("GIZ_SDK_CONNECTION_REFUSED", 8045)
        val GIZ_SDK_CONNECTING = GizConnectException("GIZ_SDK_CONNECTING", 8091)
        /**
         * This uses code 8031, the same as the device-not-ready error in GizCtrlException, so the
         * code alone does not tell the two apart.
         */
        val GIZ_SDK_DEVICE_NOT_READY = GizConnectException("GIZ_SDK_DEVICE_NOT_READY", 8031)
        val GIZ_SDK_DISCONNECT_FAILED = GizConnectException("GIZ_SDK_DISCONNECT_FAILED", 8403)
        val GIZ_SDK_BLE_PARAM_UUID_INFO_REQUIRED = GizConnectException("GIZ_SDK_BLE_PARAM_UUID_INFO_REQUIRED", 8282)

        val GIZ_SDK_BLE_NO_PERMISSION = GizConnectException("GIZ_SDK_BLE_NO_PERMISSION", 8283)
    }
}
