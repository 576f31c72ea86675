package com.gizwits.smart.sdk.core.data.model

/**
 * Every field has a default, so a no-argument constructor exists; only name may be null, though it
 * defaults to empty. Equality compares all fields, including isOnline.
 */
data class BoundDeviceProfile (
    val productName: String = "",
    val productKey: String = "",      // product key
    val mac: String = "",	          // mac address
    val sno: String = "",	          // serial number
    val name: String? = "",           //The name of the source
    val remark: String = "",          //Alias remark
    val isOnline: Boolean = false,     //Device online status
    val did: String = "",                     //Device ID
    val serviceHost: String = "",             //The address of socket connection
    val servicePort: Int = 0,                 //Socket connection port
    val devicePasscode: String = "",          //Communication password
    val mcuSoftVer: String = "",              //MCU software version
    val mcuHardVer: String = "",              //MCU hardware version
    val moduleHardVer: String = "",           //Module hardware version
    val moduleSoftVer: String = ""            //Module software version
)
