/*
 * Stores the low seven bits of each value, so 0x85 (133) becomes 5.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlin.jvm.internal.Ref

internal class CommandSetter(private val command: Ref.ObjectRef<Int>) : (Int) -> Unit {
    override fun invoke(value: Int) {
        this.command.element = 127 and value
    }
}
