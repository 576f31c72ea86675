/*
 * Contract for a sequence-number source: current value, upper bound and next-value call.
 */
package com.gizwits.smart.sdk.common

/**
 * 序列号协议
 */
interface SnManageProtocol {
    val sn: Int
    val max: Int
    fun getSnValue(): Int

}
