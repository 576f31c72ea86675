/*
 * Turns on SDK debug mode, initializes the SDK with the given configuration, and reports the
 * outcome through the callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.exception.GizException

import kotlin.Result

internal suspend fun initSDKTask(config: GizConfiguration, result: Callback) {
    try {
        GizSDKManager.setDebug(true)
        GizSDKManager.initSDK(
            config
        )
        GizRNCallbackManager.callbackWithResult(result, Result.success(0))
    } catch (e: GizException) {
        GizRNCallbackManager.callbackWithResult(result, Result.failure(e))
    }
}
