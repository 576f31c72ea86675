/*
 * Bridges user account operations from JavaScript to the SDK's user manager. Every bridge method
 * takes an options map and a callback, and sends its outcome back through GizRNCallbackManager as
 * a Result. Where parameters are needed, RNGizParamsChecker first turns the map into a typed
 * params object. Reading and updating the token run on the calling thread. Login, logout and
 * registration run in a coroutine on the IO dispatcher.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.core.data.model.UserToken
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RNGizUserManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks this module up by the returned name, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "RNGizUserManagerModule"
    }

    @ReactMethod
    fun getAuthorizeData(options: ReadableMap, result: Callback) {
        // When no authorization data exists, both fields fall back to empty strings and the call
        // still reports success.
        val authorizeData = GizSDKManager.userManager.getAuthorizeData()
        val params = UpdateAuthorizeDataParams(
            authorizeData?.token ?: "",
            authorizeData?.userId ?: ""
        )
        GizRNCallbackManager.callbackWithResult(result, Result.success(params))
    }

    @ReactMethod
    fun updateAuthorizeData(options: ReadableMap, result: Callback) {
        val updateAuthorizeDataParams = RNGizParamsChecker.check(options,
            result,
            UpdateAuthorizeDataParams::class.java)
        // 检查参数，可能为空
        updateAuthorizeDataParams?.let {
            // The stored token is stamped with the current time at the moment of the update.
            GizSDKManager.userManager.updateAuthorizeData(UserToken(it.token, it.uid, Date()))
            GizRNCallbackManager.callbackWithResult(result, Result.success(0))
        }
    }

    /**
     * 匿名用户登录
     */
    @ReactMethod
    fun loginByAnonymous(options: ReadableMap, result: Callback) {
        // Each call creates its own scope, so the work is not tied to the module's lifecycle and
        // is never cancelled from here.
        CoroutineScope(Dispatchers.IO).launch {
            GizRNCallbackManager.callbackWithResult(result, GizSDKManager.userManager.loginByAnonymous())
        }
    }

    /**
     * 登出
     */
    @ReactMethod
    fun logout(options: ReadableMap, result: Callback) {
        CoroutineScope(Dispatchers.IO).launch {
            GizRNCallbackManager.callbackWithResult(result, GizSDKManager.userManager.logout())
        }
    }

    /**
     * 使用账号和密码进行登录
     */
    @ReactMethod
    fun loginWithAccount(options: ReadableMap, result: Callback) {
        // When the checker returns null, no coroutine starts and this method never invokes the
        // callback itself.
        RNGizParamsChecker.check(options, result, AccountInfoParams::class.java)?.let {
            CoroutineScope(Dispatchers.IO).launch {
                GizRNCallbackManager.callbackWithResult(result, GizSDKManager.userManager.loginWithAccount(
                    it.username,
                    it.password))
            }
        }
    }

    /**
     * 使用账号和密码进行注册
     */
    @ReactMethod
    fun registerWithAccount(options: ReadableMap, result: Callback) {
        RNGizParamsChecker.check(options, result, AccountInfoParams::class.java)?.let {
            CoroutineScope(Dispatchers.IO).launch {
                GizRNCallbackManager.callbackWithResult(result, GizSDKManager.userManager.registerWithAccount(
                    it.username,
                    it.password))
            }
        }
    }

}
