/*
 * Collects listener lambdas for a credentials provisioning flow. Each setter replaces any earlier
 * block, and unset blocks stay no-ops.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.exception.GizException

class ProvideWiFiCredentialsCallback {
    /**
     * These are internal, so code in this module can invoke the blocks while outside callers can
     * only register them.
     */
    internal var onNetworkConnectedBlock: () -> Unit = {}
    internal var onDeviceRegisteredBlock: () -> Unit = {}
    internal var onCompletionBlock: (GizException) -> Unit = {}

    fun onNetworkConnected(block: () -> Unit) {
        this.onNetworkConnectedBlock = block
    }

    fun onDeviceRegistered(block: () -> Unit) {
        this.onDeviceRegisteredBlock = block
    }

    fun onCompletion(action: (GizException) -> Unit) {
        this.onCompletionBlock = action
    }
}
