/*
 * Base for state messages. Unlike responses, every subclass must implement checkParameters.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

internal abstract class DeviceStateCommand : DeviceCommand(0, 0){
    abstract fun checkParameters(): GizParseException?
}
