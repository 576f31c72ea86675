/*
 * Singleton bind request carrying code 6 from BIND_DEVICE, with the default serial number 0.
 */
package com.gizwits.smart.sdk.core.module.model

internal object BindDeviceRequestCommand : DeviceRequestCommand(DeviceCommandConstant.BIND_DEVICE)
