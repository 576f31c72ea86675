/*
 * Checks a device's firmware against the cloud, downloads the update into fileData, and then hands
 * it out in mtu-sized chunks, packageSize chunks per call. start is the shared byte cursor: next()
 * advances it and calcRemainingPercentage reads it. setOTAStart, setOTAPackageSize and updateMtu
 * take effect on the next call to next(). Until downloadFile has filled fileData, next() returns
 * null.
 */
package com.gizwits.smart.sdk.ota

import android.content.Context

import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.log.GizLog

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OTAManager(
    private val context: Context,

    var did: String,

    var firmwareType: GizOTAFirmwareType,

    var hardVersion: String,

    var softVersion: String
) {

    var fileData: ByteArray? = null

    /**
     * Byte offset of the next chunk. It grows by a full mtu per chunk, so it can pass the file
     * size.
     */
    var start: ULong = 0u
    /**
     * Number of chunks per next() call; with 0 the loop never runs and next() returns null.
     */
    var packageSize: UInt = 1u
    var mtu: Int = 128

    /**
     * 计算出传输升级包的百分比
     */
    fun calcRemainingPercentage(max: Int): Int {
        val size = fileData?.size ?: 0
        if (size == 0) return 0
        // start is clamped to the file size, so overshoot gives max; e.g. start 300, size 1000,
        // max 100 gives 30.
        return (start.toDouble().coerceAtMost(size.toDouble()) / size * max).toInt()
    }

    /**
     * 设置开始位置
     */
    fun setOTAStart(start: ULong) {
        this.start = start
    }

    /**
     * 设置分包数
     */
    fun setOTAPackageSize(packageSize: UInt) {
        this.packageSize = packageSize
    }

    /**
     * 更新mtu
     */
    fun updateMtu(mtu: Int) {
        this.mtu = mtu
    }

    /**
     * 分批次获取下一个
     */
    fun next(): List<ByteArray>? {
        val temp = mutableListOf<ByteArray>()
        // Empty chunks are dropped. With size 300, mtu 128 and packageSize 2, the calls return
        // [128,128], then [44], then null.
        for (i in 1..packageSize.toInt()) {
            val byte = nextChunk()
            if (byte.isNotEmpty()) {
                temp.add(byte)
            }
        }

        if (temp.isEmpty()) {
            return null
        }
        return temp
    }


    /**
     * 获取单个字节数组
     */
    private fun nextChunk(): ByteArray {
        val bytes = if (start < (fileData?.size ?: 0).toUInt().toULong()) {
            // end is clamped to the file size below, so the last chunk can be shorter than mtu.
            val end = (start + mtu.toUInt().toULong()).toInt()
            val data = fileData!!.copyOfRange(
                start.toInt(),
                end.coerceAtMost(fileData!!.size)
            )
            start += mtu.toUInt().toULong()
            data
        } else {
            ByteArray(0)
        }

        return bytes
    }

    /**
     * 检查设备更新
     * @see com.gizwits.smart.sdk.core.network.OpenApiDataSource.checkDeviceVersion
     */
    suspend fun checkUpdate(): Result<CheckUpdateResultInfo> {
        // Returns failure before any network call if did or softVersion is empty.
        if (did.isEmpty() || softVersion.isEmpty()) {
            return Result.failure(GizException.GIZ_SDK_PARAM_INVALID)
        }

        val checkUpdateResultInfo = CheckUpdateResultInfo(
            "",
            "",
            "",
            coerce = false,
            pushRecordId = null,
            otaFirmwareInfos = null,
            pushNoticeType = null
        )
        val checkUpdateRes =
            OpenApiDataSource.getInstance()
                .checkDeviceVersion(
                    did,
                    firmwareType,
                    hardVersion,
                    softVersion
                )
        // Any failure from the version check is returned unchanged.
        checkUpdateRes.exceptionOrNull()?.apply {
            return Result.failure(this)
        }

        checkUpdateRes.getOrNull().let {
            GizLog.logger.d("checkUpdateRes: $it")
            // currentSoftVersion is always the local version; a null response still succeeds, with
            // the remaining fields left empty.
            checkUpdateResultInfo.currentSoftVersion = this.softVersion
            if (it != null) {
                checkUpdateResultInfo.downloadUrl = it.downloadUrl
                checkUpdateResultInfo.softVersion = it.softVersion
                checkUpdateResultInfo.hardVersion = it.hardVersion
                checkUpdateResultInfo.coerce = it.coerce
                checkUpdateResultInfo.pushRecordId = it.pushRecordId
                checkUpdateResultInfo.otaFirmwareInfos = it.otaFirmwareInfos
                checkUpdateResultInfo.pushNoticeType = it.pushNoticeType
            }
        }

        return Result.success(checkUpdateResultInfo)
    }

    /**
     * 下载升级包到缓存
     */
    private suspend fun downloadToCache(url: String) = withContext(Dispatchers.IO) {
        // The file is named after the last URL path segment, and a cached file with that name is
        // overwritten.
        val cacheDir = context.getCacheDir()
        val file = File(cacheDir, url.substringAfterLast("/"))

        try {
            val urlConnection = URL(url).openConnection()
            urlConnection.connect()

            urlConnection.getInputStream().use { inputStream: InputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    // Copies 4096-byte blocks until read returns -1 at end of stream.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            file
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * 下载升级包并提取包文件数据
     */
    suspend fun downloadFile(url: String): File? {
        val file = downloadToCache(url)
        // The whole file is loaded into memory and replaces fileData; start keeps its current
        // value.
        file?.apply {
            fileData = readBytes()
        }
        return file
    }

}
