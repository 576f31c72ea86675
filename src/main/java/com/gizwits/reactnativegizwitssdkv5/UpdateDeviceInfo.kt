/*
 * Sends the alias and remark from the parsed parameters to the device and passes the outcome to
 * the JavaScript callback.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.gizwits.smart.sdk.GizDevice

suspend fun updateDeviceInfoTask(
  device: GizDevice,
  config: UpdateDeviceInfoParams,
  result: Callback
) {
  val deferred = device.updateDeviceInfo(
    config.alias,
    config.remark
  )
  GizRNCallbackManager.callbackWithResult(result, deferred)
}
