/*
 * Holds the profile of a device module reached over MQTT: identifiers, display fields, the service
 * host and port, online state and firmware versions. isOnline is the only mutable field, and
 * isSame compares it, so changing it makes the next comparison differ.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class GizMQTTModuleProfile constructor(
    @SerializedName("did") val did: String?,
    @SerializedName("mac") val mac: String,
    @SerializedName("sno") val sno: String,
    @SerializedName("name") val name: String,
    @SerializedName("remark") val remark: String,
    @SerializedName("serviceHost") val serviceHost: String,
    @SerializedName("isOnline") var isOnline: Boolean,
    @SerializedName("servicePort") val servicePort: Int,
    @SerializedName("protocolVersion") val protocolVersion: GizProtocolVersionEnum = GizProtocolVersionEnum.V2,
    val mcuHardVer: String,
    val mcuSoftVer: String,
    val moduleHardVer: String,
    val moduleSoftVer: String,
){
    fun isSame(newProfile: GizMQTTModuleProfile?): Boolean {
        if (newProfile == null) {
            return false
        }
        // Unlike data-class equals, this check leaves out did, name and remark, so a rename alone
        // still counts as the same profile, while a change in online state, endpoint or any
        // version does not.
        return this.protocolVersion == newProfile.protocolVersion &&
                this.sno == newProfile.sno &&
                this.mac == newProfile.mac &&
                this.serviceHost == newProfile.serviceHost &&
                this.servicePort == newProfile.servicePort &&
                this.isOnline == newProfile.isOnline &&
                this.mcuHardVer == newProfile.mcuHardVer &&
                this.mcuSoftVer == newProfile.mcuSoftVer &&
                this.moduleHardVer == newProfile.moduleHardVer &&
                this.moduleSoftVer == newProfile.moduleSoftVer
    }
}
