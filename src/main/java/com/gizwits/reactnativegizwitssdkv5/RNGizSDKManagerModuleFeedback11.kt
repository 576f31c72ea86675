package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizSDKManager

import kotlin.Result
import kotlin.jvm.internal.Ref

internal suspend fun RNGizSDKManagerModuleFeedback11(config: Ref.ObjectRef<GizFeedback>, result: Callback) {
    GizSDKManager.feedback(config.element.uploadLog,config.element.contact,config.element.content)
    // Nothing here is caught, so an exception from feedback propagates and the callback never
    // runs.
    GizRNCallbackManager.callbackWithResult(result, Result.success(0))
}
