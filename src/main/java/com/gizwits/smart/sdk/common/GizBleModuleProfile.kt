/*
 * Holds what is known about one scanned BLE module. It keeps the Android context and scan result
 * alongside Gson-named flags for protocol version, authentication, Bluetooth type and version,
 * configuration state and OTA support. Default values apply to any flag not passed in. isSame
 * compares only those flags, so two profiles built from different scans count as the same when
 * their flags agree.
 */
package com.gizwits.smart.sdk.common

import android.bluetooth.le.ScanResult
import android.content.Context

import com.google.gson.annotations.SerializedName

/**
 * This is not a data class, so == compares identity; compare contents with isSame.
 */
class GizBleModuleProfile (
    val context: Context,
    var scanResult: ScanResult,
    @SerializedName("protocolVersion")
    val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,
    @SerializedName("requiresAuthentication")
    val requiresAuthentication: Boolean = false,
    @SerializedName("authenticationMethod")
    val authenticationMethod: AuthenticationMethodEnum = AuthenticationMethodEnum.ONE_PRODUCT_KEY,
    @SerializedName("configured")
    var configured: Boolean = false,
    @SerializedName("blueToothType")
    var blueToothType: BlueToothType = BlueToothType.GATT,
    @SerializedName("blueToothVersion")
    val blueToothVersion: BlueToothVersion = BlueToothVersion.BLE4,
    @SerializedName("supportOTA")
    var supportOTA: Boolean = false,
) {

    /**
     * A null argument gives false; context and scanResult are ignored, so profiles whose scan
     * results differ, for example in signal strength, still match when all seven flags are equal.
     */
    fun isSame(newProfile: GizBleModuleProfile?): Boolean {
        if (newProfile == null) return false
        return protocolVersion == newProfile.protocolVersion
                && requiresAuthentication == newProfile.requiresAuthentication
                && authenticationMethod == newProfile.authenticationMethod
                && configured == newProfile.configured
                && blueToothType == newProfile.blueToothType
                && blueToothVersion == newProfile.blueToothVersion
                && supportOTA == newProfile.supportOTA
    }
}
