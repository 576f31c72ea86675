/*
 * Hands out sequence numbers that rise by one per call and wrap from 31 back to 1.
 */
package com.gizwits.smart.sdk.bluetooth.common

import com.gizwits.smart.sdk.common.SnManageProtocol

class SnManageV5 : SnManageProtocol {

    override var sn: Int = 0

    override fun getSnValue(): Int {
        sn += 1
        if (sn >= max) {
            sn = 1
        }
        return sn
    }

    override val max: Int
        get() = 32
}
