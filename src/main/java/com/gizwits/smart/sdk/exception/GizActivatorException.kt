/*
 * Defines network-configuration errors as shared instances, each with a fixed message and a code
 * from 8021 to 8023.
 */
package com.gizwits.smart.sdk.exception

class GizActivatorException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {
    companion object {
        private const val serialVersionUID = -30081L
        val GIZ_SDK_DEVICE_CONFIG_SEND_FAILED = GizActivatorException("Failed to request configure network", 8021)
        val GIZ_SDK_DEVICE_CONFIG_TIMEOUT = GizActivatorException("GIZ_SDK_DEVICE_CONFIG_TIMEOUT", 8023)
        val GIZ_SDK_DEVICE_CONFIG_IS_RUNNING = GizActivatorException("GIZ_SDK_DEVICE_CONFIG_IS_RUNNING", 8022)
    }
}
