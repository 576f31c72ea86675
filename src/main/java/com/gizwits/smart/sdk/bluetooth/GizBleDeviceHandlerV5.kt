/*
 * Sends V5 commands over BLE GATT and waits for the matching reply, either by response command
 * number or by sequence number (SN). Both senders start the write in a separate coroutine and at
 * once suspend in waitWithTimeoutV5, which filters the handler's V5 receive stream, parses the
 * first match into the requested parser class and turns a timeout or cancellation into
 * GIZ_SDK_REQUEST_TIMEOUT. writeV5Data serializes chunk writes through the handler's writeMutex.
 * subscribeDeviceResetCmdV5 keeps a long-running collector that registers the device and then
 * acknowledges it once the device reports a reset.
 */
package com.gizwits.smart.sdk.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.gizwits.smart.sdk.bluetooth.parserV5.BaseParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.BleResetParserV5
import com.gizwits.smart.sdk.bluetooth.parserV5.GetDeviceInfoV5
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * V5 协议:写命令并等待响应
 *
 *   - 写到 [GizBleDeviceHandler.gattV5WriteCharacteristic]
 *   - 期望响应的 cmd = 请求 cmd + 1
 */
suspend fun <T: BaseParserV5> GizBleDeviceHandler.writeV5CommandWithCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    extraResponseCommands: IntArray ,
    timeoutInMillis: Long
): Result<T> {
    val macAddress = associatedDevice.mac
    GizLog.logger.d("[BLE-TRACE][$macAddress] writeV5CommandWithCallback: cmd=${deviceCommand.cmd}, expectResponse=${deviceCommand.cmd + 1}, timeout=${timeoutInMillis}ms")

    // The write is fire-and-forget: its returned Throwable is dropped, so a service error only
    // shows up here as a timeout from the wait below.
    GlobalScope.launch(Dispatchers.IO) {
        writeV5Data(deviceCommand, gattV5WriteCharacteristic)
    }

    // 等待 cmd+1 的响应,并接受调用者指定的额外命令
    val expectedResponses = intArrayOf(deviceCommand.cmd + 1, *extraResponseCommands)
    // For example, cmd 10 with extras [20] accepts the first reply whose command is 11 or 20.
    val result = waitCmdWithTimeoutV5(classOfT, expectedResponses, timeoutInMillis)

    // Both a timeout and a parse failure arrive here as failures; the result is returned unchanged
    // either way.
    if (result.isFailure) {
        GizLog.logger.w("[$macAddress] writeV5CommandWithCallback: cmd=${deviceCommand.cmd} TIMEOUT or FAILED")
    }

    return result
}

/**
 * V5 协议:按 SN 匹配命令响应
 */
suspend fun <T: BaseParserV5> GizBleDeviceHandler.writeV5CommandWithSnCallback(
    deviceCommand: BaseParserV5,
    classOfT: Class<T>,
    timeoutInMillis: Long,
    gattCharacteristic: BluetoothGattCharacteristic = gattV5WriteCharacteristic
): Result<T> {
    val macAddress = associatedDevice.mac
    val sn = deviceCommand.sn
    GizLog.logger.d("[BLE-TRACE][$macAddress] writeV5CommandWithSnCallback: cmd=${deviceCommand.cmd}, sn=$sn, timeout=${timeoutInMillis}ms")

    GlobalScope.launch(Dispatchers.IO) {
        writeV5Data(deviceCommand, gattCharacteristic)
    }

    // Only replies that carry this request's SN match, whatever their command number.
    val result = waitSnWithTimeoutV5(classOfT, intArrayOf(sn.toInt()), timeoutInMillis)

    if (result.isFailure) {
        GizLog.logger.w("[$macAddress] writeV5CommandWithSnCallback: sn=$sn TIMEOUT or FAILED")
    }

    return result
}

/**
 * V5 写数据:将数据的各个分块依次写入指定特征
 */
suspend fun GizBleDeviceHandler.writeV5Data(
    data: BaseParserV5,
    characteristic: BluetoothGattCharacteristic
): Throwable? {
    // 检查服务是否可用
    val serviceError = checkIsServiceAvailable()
    // When the service is unavailable, nothing is written and the error is returned to the caller.
    if (serviceError != null) {
        return serviceError
    }
    val address = associatedDevice.mac
    var result = true

    // GET_DEVICE_INFO 是读,不走写通道
    if (data is GetDeviceInfoV5) {
        // This path returns right after the read is requested, and the reply is expected through
        // the receive stream.
        bluetoothGatt.readCharacteristic(gattV5ReadCharacteristic)
        return null
    }
    // The chunks are written in a separate coroutine, so this function returns null before any
    // chunk is sent, and the combined write outcome in result never reaches the caller.
    moduleScope.launch(Dispatchers.IO) {
        // The lock keeps chunks from concurrent commands from interleaving on the same
        // characteristic.
        writeMutex.withLock {
            data.getByteArray().map {
                characteristic.value = it
                GizLog.logger.i("[$address]start writeCharacteristic to ${characteristic.uuid}: ${it.toHexString()}")
                // writeChunk is called before the && so that each chunk is still written after an
                // earlier one has failed; result only records whether all of them succeeded.
                result = writeChunk(characteristic) && result
            }
        }
        // The pause runs after the lock is released, so it does not block other writers from
        // taking the mutex.
        delay(60)
    }
    return null
}

/**
 * V5 等待指定命令或 SN 的响应(泛型版)。
 */
suspend fun <T: BaseParserV5> GizBleDeviceHandler.waitWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long,
    type: Int
): Result<T> {
    val macAddress = associatedDevice.mac

    return coroutineScope {
        // UNDISPATCHED runs the body at once up to its first suspension, so the stream
        // subscription begins inside the caller's call rather than in a later dispatch.
        val resultDeferred = async(start = CoroutineStart.UNDISPATCHED) {
            val typeName = if (type == 0) "cmd" else "sn"
            GizLog.logger.d("[BLE-TRACE][$macAddress] waitWithTimeoutV5: listening for response (type=$typeName, commands=${extraResponseCommands.contentToString()}, timeout=${timeoutInMillis}ms)")

            val result: Result<T>? = withTimeoutOrNull(timeoutInMillis) {
                val responseResult = runCatching {
                    val filtered = if (type == 0) {
                        receiveCommandStreamV5().filterDeviceCommandV5(*extraResponseCommands)
                    } else {
                        receiveCommandStreamV5().filterDeviceCommandSnV5(*extraResponseCommands)
                    }
                    // The mapped flow emits a Result per matching frame; first() takes only the
                    // first one, so later duplicate replies are ignored.
                    filtered.mapToDeviceResponseCommandV5(classOfT).first()
                }
                val error = responseResult.exceptionOrNull()
                if (error != null) {
                    // 等待被取消时按请求超时处理
                    if (error is CancellationException) {
                        // A cancellation caught by runCatching is reported as a request timeout
                        // rather than passed on.
                        Result.failure<T>(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
                    } else {
                        Result.failure<T>(error)
                    }
                } else {
                    responseResult.getOrThrow()
                }
            }

            if (result == null) {
                GizLog.logger.w("[$macAddress] waitWithTimeoutV5: TIMEOUT after ${timeoutInMillis}ms (type=${if (type == 0) "cmd" else "sn"})")
                Result.failure(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT)
            } else if (result.isFailure) {
                val exception = result.exceptionOrNull()
                GizLog.logger.w("[$macAddress] waitWithTimeoutV5: parse FAILED: ${exception?.message}")
                result
            } else {
                GizLog.logger.d("[BLE-TRACE][$macAddress] waitWithTimeoutV5: SUCCESS, got response")
                Result.success(result.getOrThrow())
            }
        }

        resultDeferred.await()
    }
}

/** 按命令字等待响应 */
suspend fun <T: BaseParserV5> GizBleDeviceHandler.waitCmdWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long
): Result<T> {
    // Type 0 selects matching by command number in waitWithTimeoutV5.
    return waitWithTimeoutV5(classOfT, extraResponseCommands, timeoutInMillis, 0)
}

/** 按 SN 等待响应 */
suspend fun <T: BaseParserV5> GizBleDeviceHandler.waitSnWithTimeoutV5(
    classOfT: Class<T>,
    extraResponseCommands: IntArray,
    timeoutInMillis: Long
): Result<T> {
    // Any nonzero type selects matching by SN; 1 is passed here.
    return waitWithTimeoutV5(classOfT, extraResponseCommands, timeoutInMillis, 1)
}

/**
 * 订阅 V5 设备重置通知(cmd=11)。
 *
 * 收到状态为 4 的重置事件后调用 OpenApi 注册设备,成功后回复设备。
 */
fun GizBleDeviceHandler.subscribeDeviceResetCmdV5() {
    GizLog.logger.i("subscribeDeviceResetCmdV5")

    // This collector is never stopped here and keeps listening for as long as moduleScope is
    // active.
    moduleScope.launch(Dispatchers.IO) {
        val flow = receiveCommandStreamV5().filterDeviceCommandV5(11)
            .mapToDeviceResponseCommandV5(BleResetParserV5::class.java)

        flow.collect { result ->
            val state = result.getOrNull()?.state
            GizLog.logger.i("device update bind state: %s", state)
            // Only a parsed frame whose state is exactly 0x04u triggers registration; any other
            // state or a parse failure is just logged.
            if (result.isSuccess && state != null && state == 0x04u) {
                val response = openApiDataSource.registerDevice(associatedDevice.mac, associatedDevice.productKey, true, null, null)
                if (response.isSuccess) {
                    GizLog.logger.i("Call OpenApi Reset Ble Success")
                    val ackCmd = BleResetParserV5(currentBluetoothMtu)
                    // The ack takes a fresh SN from snManageV5, and it is sent only after the
                    // OpenApi registration has succeeded.
                    ackCmd.pack(snManageV5.getSnValue().toUInt(), 1)
                    writeV5Data(ackCmd, gattV5WriteCharacteristic)
                } else {
                    GizLog.logger.e("Call OpenApi Reset Ble Error")
                }
            }
        }
    }
}
