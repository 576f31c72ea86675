/*
 * Login reply that counts as a success only when loginResult is 0.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class LoginDeviceResponseCommand : DeviceResponseCommand() {
    @SerializedName("loginResult")
    internal val loginResult = -1 //登录结果（0-成功）

    val isLoginSuccess: Boolean
        get() = loginResult == 0

    override fun checkParameters(): GizParseException? {
        return null
    }

}
