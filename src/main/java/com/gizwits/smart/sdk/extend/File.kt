package com.gizwits.smart.sdk.extend

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * 对文件计算CRC32校验值
 * @receiver File
 * @return ByteArray CRC32校验值
 */
fun File.calculateCRC32(): ByteArray {
    // The CRC accumulates across every chunk, so the result covers the whole file.
    val crc = CRC32()
    val buffer = ByteArray(8192)
    var byteCount: Int
    FileInputStream(this).use { fis ->
        byteCount = fis.read(buffer)
        while (byteCount != -1) {
            crc.update(buffer, 0, byteCount)
            byteCount = fis.read(buffer)
        }
    }
    // CRC32.value holds 32 bits in a Long, and each shift keeps one byte. The result is
    // big-endian: 0x1A2B3C4D gives 1A, 2B, 3C, 4D.
    return byteArrayOf(
        (crc.value shr 24).toByte(),
        (crc.value shr 16).toByte(),
        (crc.value shr 8).toByte(),
        (crc.value).toByte()
    )
}

/**
 * 获取文件MD5
 * @receiver File
 * @return ByteArray MD5
 */
fun File.getMd5(length: Long): ByteArray {
    val md5Digest = MessageDigest.getInstance("MD5")
    val fis = this.inputStream()
    val bytes = ByteArray(8192)
    var byteRead = fis.read(bytes)
    var alreadyRead = 0L
    // Only the first length bytes are hashed; a length of zero or less gives the digest of empty
    // input.
    while (byteRead != -1 && alreadyRead < length) {
        // Clamps the last chunk at length. For example, with length 10000 and 8192-byte reads, the
        // second chunk is cut to 1808 bytes.
        if (byteRead + alreadyRead > length) {
            byteRead = (length - alreadyRead).toInt()
        }
        md5Digest.update(bytes, 0, byteRead)
        alreadyRead += byteRead
        byteRead = fis.read(bytes)
    }
    fis.close()
    return md5Digest.digest()
}
