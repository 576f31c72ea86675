/*
 * Base error type for MQTT failures. It defines no preset instances, only a serialization id.
 */
package com.gizwits.smart.sdk.exception

open class GizMQTTException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {
    companion object {
        private const val serialVersionUID = -18821L
    }
}
