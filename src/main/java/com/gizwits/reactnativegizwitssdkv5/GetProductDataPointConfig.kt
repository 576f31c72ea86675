/*
 * Fetches a product's data point configuration text by product key and passes it, or the error, to
 * the JS callback through GizRNCallbackManager.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.exception.GizException

import kotlin.Result

internal suspend fun getProductDataPointConfigTask(config: GizGetProductConfig, result: Callback) {
    try {
        val info: String? = GizSDKManager.getProductDataPointConfig(config.productKey)
        if (null != info) {
            GizRNCallbackManager.callbackWithResult(result, Result.success(info))
        } else {
            // A null config is reported as an invalid product key, not as a successful empty
            // result.
            GizRNCallbackManager.callbackWithResult(result, Result.failure(GizException.GIZ_SITE_PRODUCTKEY_INVALID))
        }
    } catch (e: GizException) {
        // Only a GizException becomes a failure result; any other exception propagates to the
        // caller.
        GizRNCallbackManager.callbackWithResult(result, Result.failure(e))
    }
}
