/*
 * Collects reset-acknowledgement frames from the device and only logs their arrival, ignoring the
 * bytes.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.flow.FlowCollector

internal object ResetAckCollector : FlowCollector<ByteArray>{
    override suspend fun emit(value: ByteArray) {
        GizLog.logger.i("get set reset ack success")
    }
}
