/*
 * Reply to network configuration. It has no fields of its own, and checkParameters always accepts
 * it.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException

internal class ConfigureNetworkResponseCommand : DeviceResponseCommand() {
    override fun checkParameters(): GizParseException? {
        return null
    }
}
