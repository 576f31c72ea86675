/*
 * Holds a device id and passcode, the element type of registration results.
 */
package unnamed

data class RegisterDeviceInfo (
    val did: String,
    val passcode: String,
)
