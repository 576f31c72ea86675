/*
 * Registers the device and passes the result of register() to the callback. Any exception
 * propagates to the caller rather than reaching the callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice

internal class RegisterDeviceAction(
    private val device: GizDevice,
    private val result: Callback,
) {

    suspend fun invoke() {
        val deviceResult = device.register()
        GizRNCallbackManager.callbackWithResult(result, deviceResult)
    }
}
