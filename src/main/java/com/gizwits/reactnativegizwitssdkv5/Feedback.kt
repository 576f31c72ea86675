/*
 * Submits feedback through the SDK and answers the JS callback with 0 on success, or with the
 * error.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizSDKManager

import kotlin.Result

internal suspend fun feedbackTask(config: GizFeedback, result: Callback) {
    // A thrown exception also becomes a failure.
    val feedback = runCatching { GizSDKManager.feedback(config.uploadLog,config.contact,config.content) }.getOrElse { Result.failure(it) }
    GizRNCallbackManager.callbackWithResult(result, feedback.map { 0 })
}
