/*
 * Turns the JavaScript options map of a bridge call into a typed parameter object and, for device
 * calls, finds the registered device named by its id. Any failure is reported straight to the
 * JavaScript callback, so a caller that gets null back must stop without answering the callback
 * again.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableNativeMap
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.exception.GizException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class RNGizParamsChecker {

  companion object {
    private fun convertReadableMapToJson(readableMap: ReadableMap): String {
      // The cast needs options to be a ReadableNativeMap; the map is then serialized with Gson so
      // it can be parsed back into the target class.
      val map = (readableMap as ReadableNativeMap).toHashMap()
      return Gson().toJson(map)
    }

    fun <T> check(
      options: ReadableMap,
      result: Callback,
      paramsType: Class<T>
    ): T? {
      var paramsModel: T? = null
      val gson = Gson()
      val optionsJson = convertReadableMapToJson(options)
      // A JsonSyntaxException, for example a string where the class wants a number, answers the
      // callback with GIZ_SDK_PARAM_INVALID and leaves the result null.
      try {
        paramsModel = gson.fromJson(optionsJson, paramsType)
      } catch (e: JsonSyntaxException) {
        GizRNCallbackManager.callbackWithResult(
          result,
          Result.failure(GizException.GIZ_SDK_PARAM_INVALID)
        )
      }
      return paramsModel
    }

    fun <T : DeviceParams> checkDeviceAndParams(
      options: ReadableMap,
      result: Callback,
      paramsType: Class<T>
    ): Pair<T?, GizDevice?> {
      val model = check(options, result, paramsType)
      var device: GizDevice? = null
      // The lookup only runs when parsing succeeded; a null model has already answered the
      // callback, so the pair is (null, null) with no second callback.
      model?.let { model ->
        device = GizSDKManager.getRegisteredDevice(model.id)
        // An unknown id answers GIZ_OPENAPI_DEVICE_NOT_FOUND and returns (model, null).
        if (device == null) {
          GizRNCallbackManager.callbackWithResult(
            result,
            Result.failure(GizException.GIZ_OPENAPI_DEVICE_NOT_FOUND)
          )
        }
      }
      return Pair(model, device)
    }
  }
}
