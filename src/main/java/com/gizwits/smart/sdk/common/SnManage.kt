/*
 * Sequence-number counter: each getSnValue call adds one to sn and returns it, wrapping back to 1
 * before reaching Int.MAX_VALUE.
 */
package com.gizwits.smart.sdk.common

class SnManage : SnManageProtocol {
    override var sn: Int = 0
    override val max: Int
        get() = Int.MAX_VALUE
    override fun getSnValue(): Int {
        sn += 1
        if (sn >= max) {
            sn = 1
        }
        return sn
    }

}
