/*
 * Stores the low five bits of each value, so 0x25 (37) becomes 5.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlin.jvm.internal.Ref

internal class SnSetter(private val sn: Ref.ObjectRef<Int>) : (Int) -> Unit {
    override fun invoke(value: Int) {
        this.sn.element = 31 and value
    }
}
