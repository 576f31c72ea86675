package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizSDKManager

import kotlin.Result

internal suspend fun RNGizSDKManagerModuleFeedback11(config: GizFeedback, result: Callback) {
    GizSDKManager.feedback(config.uploadLog,config.contact,config.content)
    // Nothing here is caught, so an exception from feedback propagates and the callback never
    // runs.
    GizRNCallbackManager.callbackWithResult(result, Result.success(0))
}
