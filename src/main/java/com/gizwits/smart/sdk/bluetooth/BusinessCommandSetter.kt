/*
 * Callback that stores each value it receives, unchanged, into the shared reference cell.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlin.jvm.internal.Ref

internal class BusinessCommandSetter(private val command: Ref.ObjectRef<Int>) : (Int) -> Unit {
    override fun invoke(value: Int) {
        this.command.element = value
    }
}
