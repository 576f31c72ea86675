/*
 * Response base constructed with cmd and sn set to 0. Subclasses may override checkParameters,
 * which accepts by default.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

internal open class DeviceResponseCommand : DeviceCommand(0, 0){
    open fun checkParameters(): GizParseException? {
        return null
    }
}
