/*
 * Request base that turns a DeviceCommandConstant into its code; the serial number defaults to 0.
 */
package com.gizwits.smart.sdk.core.module.model

internal open class DeviceRequestCommand internal constructor(
    requestCommand: DeviceCommandConstant,
    serialNumberParam :Int = 0) : DeviceCommand(requestCommand.commandCode, serialNumberParam)
