/*
 * Unbinds the device and answers the JavaScript callback with the result.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.mqtt.queryBoundDevices

suspend fun unBindTask(device: GizDevice, result: Callback) {
  val deferred = device.unBind()
  // The callback is answered before the bound-device query is issued, so JavaScript gets the
  // result first.
  GizRNCallbackManager.callbackWithResult(result, deferred)
  // Refresh the bound device list once the unbind succeeded
  if (deferred.isSuccess) {
    GizSDKManager.queryBoundDevices()
  }
}
