/*
 * Collects the first received frame matching one of the given command codes within the time limit,
 * maps it to the requested type and returns it if it passes its parameter check.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.core.module.model.DeviceResponseCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for the device's first frame with one of [extraResponseCommands], without sending
 * anything: the response half of writeCommandWithCallbackResponseDeferred.
 */
@Throws(GizCtrlException::class, GizParseException::class)
internal suspend fun <C : DeviceResponseCommand> waitCmdResponseDeferred(
    timeoutInMillis: Long,
    handler: GizBaseDeviceHandler,
    extraResponseCommands: IntArray,
    classOfT: Class<C>
): C {
    // No matching frame in time gives null, reported as a request timeout.
    val response = withTimeoutOrNull(timeoutInMillis) {
        handler.mapToDeviceResponseCommand(
            handler.receiveCommandStream().filterDeviceCommand(*extraResponseCommands), classOfT
        ).first()
    } ?: throw GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT
    val command = response.getOrElse { throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED }
    // A non-null checkParameters result counts as unparseable.
    if (command.checkParameters() != null) throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
    return command
}
