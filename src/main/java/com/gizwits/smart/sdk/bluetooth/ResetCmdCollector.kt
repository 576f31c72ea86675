/*
 * Handles a reset command frame from a BLE device. When the flag byte asks for a reset, it
 * re-registers the device through the handler's open-API data source and writes the packed success
 * flag back to the device. On success it then refreshes the bound-device list.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizUserManagerImpl
import com.gizwits.smart.sdk.bluetooth.parserV5.BleSetResetParser
import com.gizwits.smart.sdk.log.GizLog
import kotlinx.coroutines.flow.FlowCollector

internal class ResetCmdCollector(private val handler: GizBleDeviceHandler): FlowCollector<ByteArray>{

    override suspend fun emit(bs: ByteArray) {
        // The flag is read at index 8, so frames of 8 bytes or fewer are logged and dropped.
        if (bs.size <= 8) {
            GizLog.logger.i("reset cmd len error")
            return
        }

        // 1 表示需要重置，其他值表示不需要重置
        val needReset = bs[8] == 1.toByte()
        GizLog.logger.i("Start check ble reset, needReset: ${needReset}")
        if (!needReset) {
            return
        }

        GizLog.logger.i("Start ble reset")
        val result = handler.openApiDataSource.registerDevice(
            handler.associatedDevice.mac,
            handler.associatedDevice.productKey,
            true,
            null,
            null
        )

        val resetResultBs = BleSetResetParser().pack(result.isSuccess)

        // The device gets the outcome whether registration succeeded or failed, before any error
        // logging or list refresh.
        handler.writeData(resetResultBs)
        GizLog.logger.i("ble reset result: ${result.isSuccess}")
        if (!result.isSuccess) {
            GizLog.logger.e(result.exceptionOrNull(), "ble device reset fail")
        } else {
            GizLog.logger.i("reset success, start query devices")
            GizUserManagerImpl.refreshBoundDeviceList()
        }
    }

}
