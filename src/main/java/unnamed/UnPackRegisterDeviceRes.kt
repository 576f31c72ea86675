/*
 * Pairs the lists of devices whose registration failed and succeeded.
 */
package unnamed

data class UnPackRegisterDeviceRes (
    val failedDevices: List<RegisterDeviceInfo>,
    val successDevices: List<RegisterDeviceInfo>,
)
