/*
 * Firmware targets for an OTA check, Module or MCU; each value equals its name.
 */
package com.gizwits.smart.sdk.ota

enum class GizOTAFirmwareType(val value: String) {
    Module("Module"),
    MCU("MCU")
}
