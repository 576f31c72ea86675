/*
 * Converts hex text to bytes and hashes strings. md5 writes uppercase hex through the nibble
 * table, sha256 writes lowercase hex through format, and both hash the string's UTF-8 bytes.
 */
package com.gizwits.smart.sdk.extend

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 十六进制数组
 */
private val hexArray = "0123456789ABCDEF".toCharArray()


/**
 * 将十六进制字符串转为ByteArray
 * @receiver String
 * @return ByteArray
 */
fun String.hexToByteArray(): ByteArray {
    val result = ByteArray(length / 2)
    // Expects an even number of hex digits; with an odd length, this[i + 1] reads past the end.
    for (i in 0 until length step 2) {
        val octet = (Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)
        result[i / 2] = octet.toByte()
    }
    return result
}

/**
 * 生成md5字符串
 * @receiver String
 * @return String
 */
@Throws(NoSuchAlgorithmException::class)
fun String.md5(): String {
    val messageDigest = MessageDigest.getInstance("MD5")
    val hashBytes = messageDigest.digest(toByteArray())
    val hexChars = CharArray(hashBytes.size * 2)
    for (i in hashBytes.indices) {
        // Masking to 0..255 lets negative bytes index the table correctly: -1 becomes 255, which
        // gives "FF".
        val v: Int = hashBytes[i].toInt() and 0xFF
        hexChars[i * 2] = hexArray[v ushr 4]
        hexChars[i * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

/**
 * 生成sha-256字符串
 * @receiver String
 * @return String
 */
fun String.sha256(): String {
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val hashBytes = messageDigest.digest(toByteArray())
    return hashBytes.joinToString("") { "%02x".format(it) }
}

/**
 * 将二分之一位置变为星号展示
 * @receiver String
 * @return String
 */
fun String.maskHalfString(): String {
    // The masked half rounds down: "abcde" becomes "**cde".
    val hashTag = "*".repeat(this.length / 2)
    return replaceRange(0, this.length / 2, hashTag).toString()
}
