/*
 * Runs Bluetooth firmware upgrades for a GizBleDeviceHandler in two protocol flavours. Each flow
 * asks for firmware info through checkUpdate, downloads the image through OTAManager, asks the
 * device whether it can take it, and sets the resume start. It then sends packages in a loop while
 * a background coroutine waits for the completion command. V2 sends one request/response command
 * per package and pauses on a lock flag that a command-82 listener clears. V5 writes each package
 * as numbered frames and waits for a command-36 acknowledgment. Failures before the completion job
 * takes over go through onOtaFail, which reports and cancels both background jobs.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.bluetooth.parserV5.CheckDeviceOtaStateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTAComplateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTADataV5
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.filterDeviceCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.extend.calculateCRC32
import com.gizwits.smart.sdk.extend.getMd5
import java.util.zip.CRC32
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAEvent
import com.gizwits.smart.sdk.ota.OTAManager
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.gizwits.smart.sdk.parser.ota.AwaitNotiParser
import com.gizwits.smart.sdk.parser.ota.CheckCanOTAParser
import com.gizwits.smart.sdk.parser.ota.OTADataParser
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.gizwits.smart.sdk.parser.ota.PreOTAParser
import com.gizwits.smart.sdk.parser.ota.ResetPositionParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.ceil

/**
 * Sends the firmware type, version, length and CRC32 to a V5 device and returns its parsed reply
 * within 2000 ms; the reply's allowUpgrade, lastTransferBytes and numTransmitPackages drive
 * startUpgradeV5.
 */
internal suspend fun GizBleDeviceHandler.queryDeviceUpdateStateV5(
    firmwareType: GizOTAFirmwareType,
    version: String,
    length: UInt,
    crc32: ByteArray
): Result<CheckDeviceOtaStateV5> {
    // With no module profile nothing is sent. A locally built reply with allowUpgrade false comes
    // back as success, so startUpgradeV5 ends with GIZ_SDK_DEVICE_NOT_READY rather than a
    // transport error.
    if (moduleProfileStream.value == null) {
        val fake = CheckDeviceOtaStateV5(currentBluetoothMtu)
        fake.allowUpgrade = false
        return Result.success(fake)
    }

    val queryStatusV5 = CheckDeviceOtaStateV5(currentBluetoothMtu).apply {
        pack(
            snManageV5.getSnValue().toUInt(),
            firmwareType,
            version,
            length,
            crc32
        )
    }
    // The sequence number packed above is what writeV5CommandWithSnCallback matches the reply by.
    return writeV5CommandWithSnCallback(
        queryStatusV5,
        CheckDeviceOtaStateV5::class.java,
        2000,
        gattV5Characteristic
    )
}

/**
 * startUpgradeV2 treats a failed call, a null parser or any state other than 0 as the device being
 * busy.
 */
internal suspend fun GizBleDeviceHandler.checkCanUpdate(firmwareType: GizOTAFirmwareType): Result<CheckCanOTAParser?> {
    val checkCanOta = CheckCanOTAParser().apply { pack(firmwareType) }
    return writeCommandWithCallback(checkCanOta, CheckCanOTAParser::class.java, timeout = 2000)
}

/**
 * Describes the whole image to the device: product key, version, MD5 over the full length, byte
 * length and CRC32. Its reply gives processedLen, processedCrc32 and packageMaxLen for resuming;
 * it waits 4000 ms, twice the other commands.
 */
internal suspend fun GizBleDeviceHandler.preCheckOta(
    otaFile: File,
    softVersion: String
): Result<PreOTAParser?> {
    val preOtaPack = PreOTAParser()
    val productKey = associatedDevice[DeviceAttribute.ProductKey] as String
    val md5 = otaFile.getMd5(otaFile.length())
    val crc32 = otaFile.calculateCRC32()
    preOtaPack.pack(productKey, softVersion, md5, otaFile.length(), crc32)
    return writeCommandWithCallback(
        command = preOtaPack,
        parser = PreOTAParser::class.java,
        timeout = 4000
    )
}

/**
 * Moves the device's stored transfer position; startUpgradeV2 calls it with 0 when the resume
 * checksum does not match.
 */
internal suspend fun GizBleDeviceHandler.resetOtaPosition(position: Long): Result<ResetPositionParser?> {
    val resetPosition = ResetPositionParser()
    resetPosition.pack(position)
    return writeCommandWithCallback(
        command = resetPosition,
        parser = ResetPositionParser::class.java,
        timeout = 2000
    )
}

/**
 * Reports through the handler's otaCompleteHandler, not through the completeHandler passed to the
 * upgrade functions. Both cancels are null-safe, so this works before either job has been
 * launched.
 */
internal fun GizBleDeviceHandler.onOtaFail(res: Result<Unit>) {
    otaCompleteHandler?.invoke(res)
    otaWaitLockJob?.cancel()
    otaTimeoutJob?.cancel()
}

internal suspend fun GizBleDeviceHandler.startUpgradeV2(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    // Progress goes 0, then 5 after the version check, then 15 after the download. otaIsLock is
    // shared with the command-82 listener coroutine.
    var percent = 0
    var otaIsLock = false

    processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventCheckingDeviceVersion))

    val firmwareInfo = checkUpdate(firmwareType).let {
        if (it.isFailure) {
            onOtaFail(Result.failure(it.exceptionOrNull()!!))
            return
        }
        it.getOrThrow()
    }

    // An empty download URL is read as the device already having the newest firmware.
    if (firmwareInfo.downloadUrl.isEmpty()) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
        return
    }

    percent += 5
    processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventDownloading))
    val file: File?
    val ota = OTAManager(
        GizSDKManagerImpl.applicationContext,
        associatedDevice[DeviceAttribute.DeviceId] as String,
        firmwareType,
        firmwareInfo.hardVersion,
        firmwareInfo.softVersion
    ).apply {
        // file is assigned inside apply, so a null download result still passes through the
        // percent update and the Transferring event before the null check.
        file = downloadFile(firmwareInfo.downloadUrl)
        percent += 10
        processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventTransferring))
    }
    if (file == null) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
        return
    }

    val checkResult = checkCanUpdate(firmwareType)
    // A failed or null result also fails here, because null?.state is not equal to 0.
    if (checkResult.getOrNull()?.state != 0) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE))
        return
    }

    val preCheckResult = preCheckOta(file, firmwareInfo.softVersion)
    val preOta = preCheckResult.getOrNull()
    // A transport failure reports its own exception; a device reply with a non-SUCCESS state
    // reports the parser's error.
    if (!preCheckResult.isSuccess || preOta?.state != PreOTAParser.State.SUCCESS) {
        if (preCheckResult.isFailure) {
            onOtaFail(Result.failure(preCheckResult.exceptionOrNull()!!))
        } else {
            onOtaFail(Result.failure(preOta?.error!!))
        }
        return
    }
    val currentStartPosition = preOta.processedLen.toULong()
    // Resume from the device's processedLen only when the CRC32 of the file's first processedLen
    // bytes (8 upper-case hex digits) equals preOta.processedCrc32. Otherwise both the device
    // position and the local start go back to 0. A processedLen of 0 always starts at 0.
    val processedCrc32 = CRC32().apply {
        // The length is clamped to the file size so readBytes cannot be overrun. toString(16)
        // gives lowercase without leading zeros, so padding and uppercase are needed to compare: a
        // value of 0xABC becomes "00000ABC".
        update(file.readBytes(), 0, preOta.processedLen.coerceIn(0L, file.length()).toInt())
    }.value.toString(16).padStart(8, '0').uppercase()
    if (processedCrc32 != preOta.processedCrc32 &&
        currentStartPosition != 0UL
    ) {
        GizLog.logger.w("Crc error, try reset ota position")
        // onFailure is inline, so this return leaves startUpgradeV2 itself after reporting.
        resetOtaPosition(0).onFailure { onOtaFail(Result.failure(it)); return }
        ota.setOTAStart(0u)
    } else {
        ota.setOTAStart(currentStartPosition)
    }
    // A package size of 1 makes each next() yield a single chunk, which is why only otaPackage[0]
    // is sent.
    ota.setOTAPackageSize(1u)
    ota.updateMtu(preOta.packageMaxLen)

    // Clears the lock when a command-82 notification arrives with state 0, letting the send loop
    // resume after WAITING_TO_SEND.
    otaWaitLockJob = moduleScope.launch(Dispatchers.IO) {
        runCatching {
            receiveCommandStream().filterDeviceCommand(82)
                .mapToDeviceParser(AwaitNotiParser::class.java)
                .collect {
                    if (it.isSuccess) {
                        if (it.getOrNull()!!.state == 0) {
                            otaIsLock = false
                        }
                    }
                }
        }
    }

    // Devices of this product get no completion listener; the upgrade is treated as done after a fixed delay.
    if (associatedDevice.productKey != "YOUR_PRODUCT_KEY") {
        // Launched before the transfer loop, so it is already waiting for command 80 when the last
        // package goes out; it gives up after 10 minutes (600,000 ms).
        otaTimeoutJob = moduleScope.launch(Dispatchers.IO) {
            waitCmdWithTimeout(
                OtaCompleteParser::class.java,
                80,
                timeout = 10 * 60 * 1000L
            ).onSuccess {
                GizLog.logger.i("recv OtaCompleteParser")
                if (it.state == OtaCompleteParser.State.SUCCESS) {
                    percent = 100
                    processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventFinish))
                    completeHandler(Result.success(Unit))
                } else {
                    GizLog.logger.i("recv OtaCompleteParser error")
                    completeHandler(Result.failure(it.error!!))
                }
            }.onFailure {
                completeHandler(Result.failure(it))
            }
        }
    }

    // The package index resumes from the start offset, rounded up: a start of 400 with an mtu of
    // 128 gives ceil(3.125) = 4.
    var count = ceil(ota.start.toDouble() / ota.mtu).toInt()
    var otaPackage = ota.next()
    // With percent at 15, the transfer spans the remaining 85 points.
    val total = 100 - percent
    var errorCnt = 0

    while (otaPackage != null) {
        // While locked nothing is sent. The loop checks once a second, and only the listener
        // coroutine can clear the flag.
        if (otaIsLock) {
            delay(1000)
            continue
        }
        // Capped at 99, so 100 is reported only by a completion path.
        processHandler(
            OTAProgressData(
                (percent + ota.calcRemainingPercentage(total)).let { if (it >= 100) 99 else it },
                OTAEvent.GizOTAEventTransferring
            )
        )
        val sendOta = OTADataParser()
        sendOta.pack(otaPackage[0], count)
        val result =
            writeCommandWithCallback(sendOta, OTADataParser::class.java, timeout = 3000)

        // Only SUCCESS advances to the next chunk and index. Any other reply or a timeout resends
        // the same chunk.
        if (result.isSuccess && result.getOrNull()!!.state == OTADataParser.State.SUCCESS) {
            otaPackage = ota.next()
            count++
            errorCnt = 0

        } else if (result.isSuccess && result.getOrNull()!!.state == OTADataParser.State.WAITING_TO_SEND) {
            // A waiting reply is not counted as an error; the loop stays paused until command 82
            // clears the lock.
            errorCnt = 0
            otaIsLock = true
        } else {
            // Six failures in a row leave otaPackage non-null, which leads to GIZ_SDK_OTHERWISE
            // below.
            errorCnt++
            if (errorCnt >= 6) {
                break
            }
        }
    }

    if (otaPackage == null) {
        // All chunks were accepted, and the device now verifies the image.
        processHandler(OTAProgressData(99, OTAEvent.GizOTAEventVerification))
        otaWaitLockJob?.cancel()
        if (associatedDevice.productKey != "YOUR_PRODUCT_KEY") {
            // Waits for the command-80 job, which calls completeHandler itself.
            otaTimeoutJob?.join()
        } else {
            // For the listed product, success is declared 5 seconds after the last chunk, with no
            // reply from the device.
            delay(5000)
            percent = 100
            processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventFinish))
            completeHandler(Result.success(Unit))
            otaTimeoutJob?.cancel()
        }
    } else {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTHERWISE))
    }
}

/**
 * Same download and check steps as startUpgradeV2, but the V5 transfer has no lock flag and no
 * per-package index counter.
 */
internal suspend fun GizBleDeviceHandler.startUpgradeV5(
    firmwareType: GizOTAFirmwareType,
    processHandler: (OTAProgressData) -> Unit,
    completeHandler: (Result<Unit>) -> Unit
) {
    GizLog.logger.i("start Upgrade V5 device")
    var percent = 0
    processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventCheckingDeviceVersion))
    val firmwareInfo = checkUpdate(firmwareType).let {
        if (it.isFailure) {
            onOtaFail(Result.failure(it.exceptionOrNull()!!))
            return
        }
        it.getOrThrow()
    }
    GizLog.logger.i("get device version success $firmwareInfo")

    if (firmwareInfo.downloadUrl.isEmpty()) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_IS_LATEST))
        return
    }

    percent += 5
    processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventDownloading))
    val file: File?
    val ota = OTAManager(
        GizSDKManagerImpl.applicationContext,
        associatedDevice[DeviceAttribute.DeviceId] as String,
        firmwareType,
        firmwareInfo.hardVersion,
        firmwareInfo.softVersion
    ).apply {
        file = downloadFile(firmwareInfo.downloadUrl)
        percent += 10
        processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventTransferring))
    }
    if (file == null) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED))
        return
    }
    GizLog.logger.i("get ota file success")

    queryDeviceUpdateStateV5(
        firmwareType,
        ota.softVersion,
        file.length().toInt().toUInt(),
        file.calculateCRC32()
    ).let {
        if (it.isFailure) {
            onOtaFail(Result.failure(it.exceptionOrNull()!!))
            return
        }
        if (!it.getOrThrow().allowUpgrade) {
            onOtaFail(Result.failure(GizCtrlException.GIZ_SDK_DEVICE_NOT_READY))
            return
        }
        GizLog.logger.i("device allow upgrade devices")
        // Resumes at the byte count the device reports and groups numTransmitPackages chunks into
        // each package returned by next().
        ota.setOTAStart(it.getOrThrow().lastTransferBytes.toULong())
        ota.setOTAPackageSize(it.getOrThrow().numTransmitPackages)
    }
    val total = 100 - percent

    // Waits up to 10 minutes for command 38. Its isSuccess is the parser's own flag, separate from
    // the outer Result.
    otaTimeoutJob = moduleScope.launch(Dispatchers.IO) {
        waitCmdWithTimeoutV5(
            OTAComplateV5::class.java,
            intArrayOf(38),
            10 * 60 * 1000L
        ).onSuccess {
            if (it.isSuccess) {
                percent = 100
                processHandler(OTAProgressData(percent, OTAEvent.GizOTAEventFinish))
                completeHandler(Result.success(Unit))
            } else {
                completeHandler(Result.failure(it.error!!))
            }
        }.onFailure {
            completeHandler(Result.failure(it))
        }
    }

    var otaPackage = ota.next()
    var timeouts = 0
    // Six package timeouts in a row end the transfer, as six failed packages do on V2.
    while (otaPackage != null && timeouts < 6) {
        processHandler(
            OTAProgressData(
                (percent + ota.calcRemainingPercentage(total)).let { if (it >= 100) 99 else it },
                OTAEvent.GizOTAEventTransferring
            )
        )

        // Each chunk becomes a frame carrying its index and the package's frame count. The 50 ms
        // pause spaces the Bluetooth writes.
        otaPackage.forEachIndexed { index, bytes ->
            val pkg = OTADataV5(currentBluetoothMtu)
                .apply {
                    pack(
                        snManageV5.getSnValue().toUInt(),
                        index,
                        otaPackage.size,
                        bytes
                    )
                }
            writeV5Data(pkg, gattV5Characteristic)
            delay(50)
        }

        // On a command-36 ack the start moves to the device's receivedDataLength, so the next
        // package follows what the device holds. On timeout otaPackage is unchanged and the same
        // package is resent.
        waitCmdWithTimeoutV5(
            OTADataV5::class.java,
            intArrayOf(36),
            5000
        ).onSuccess {
            ota.setOTAStart(it.receivedDataLength.toULong())
            otaPackage = ota.next()
            timeouts = 0
        }.onFailure {
            GizLog.logger.w("send ota data timeout")
            timeouts++
        }
    }
    // Only six timeouts in a row exit with a package still pending.
    if (otaPackage != null) {
        onOtaFail(Result.failure(GizOTAException.GIZ_SDK_OTHERWISE))
        return
    }
    // The completion command is written without waiting for a reply here; the answer arrives
    // through the command-38 job.
    writeV5Data(
        OTAComplateV5(currentBluetoothMtu).apply { pack(snManageV5.getSnValue().toUInt()) },
        gattV5Characteristic
    )
    // Returns only after the completion job has called completeHandler or timed out.
    otaTimeoutJob?.join()
}
