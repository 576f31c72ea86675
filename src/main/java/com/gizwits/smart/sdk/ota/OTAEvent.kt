/*
 * Lists the OTA stages, from the version check through download, transfer and verification to
 * finish; each value equals its name.
 */
package com.gizwits.smart.sdk.ota

enum class OTAEvent(val value: String) {
    GizOTAEventCheckingDeviceVersion("GizOTAEventCheckingDeviceVersion"),
    GizOTAEventDownloading("GizOTAEventDownloading"),
    GizOTAEventTransferring("GizOTAEventTransferring"),
    GizOTAEventVerification("GizOTAEventVerification"),
    GizOTAEventFinish("GizOTAEventFinish");
}
