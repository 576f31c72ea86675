/*
 * A function object that deregisters the wrapped device handler when invoked.
 */
package com.gizwits.smart.sdk.core.module

internal class DeregisterReference(private val handler: GizBaseDeviceHandler) : () -> Unit {

    override fun invoke() {
        handler.deregister()
    }
}
