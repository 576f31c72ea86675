/*
 * Singleton discovery request with code 3 and serial number 0.
 */
package com.gizwits.smart.sdk.core.module.model

internal object DiscoveryDeviceRequestCommand : DeviceRequestCommand(DeviceCommandConstant.DISCOVERY_DEVICE)
