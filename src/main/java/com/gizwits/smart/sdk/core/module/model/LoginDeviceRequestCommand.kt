/*
 * Login request sending the device passcode with code 8 and serial number 0.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

internal class LoginDeviceRequestCommand(passcodeParam: String) : DeviceRequestCommand(DeviceCommandConstant.LOGIN_DEVICE){

    @SerializedName("passcode")
    val passcode = passcodeParam
}
