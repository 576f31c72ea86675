/*
 * Converts hex text to bytes and hashes bytes with MD5.
 */
package unnamed

import java.security.MessageDigest

private fun String.hexStringToByteArray(): ByteArray {
    val len = this.length
    val byteArray = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Two hex digits make one byte, the first shifted into the high nibble, e.g. "1f" gives
        // 0x1F.
        byteArray[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(
            this[i + 1],
            16
        )).toByte()
        i += 2
    }
    return byteArray
}

fun ByteArray.md5(): ByteArray {
    val messageDigest = MessageDigest.getInstance("MD5")
    return messageDigest.digest(this)
}
