/*
 * Builds hex-encoded AES strings for device setup and registration from Wi-Fi credentials, a MAC
 * address and product secrets. getRandomCode and packRegisterCode work independently of each
 * other. removePadding trims a byte array by comparing trailing character pairs.
 */
package unnamed

import com.gizwits.smart.sdk.extend.toHexString
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object RequestTool {

    fun getRandomCode(
        ssid: String,
        password: String,
        pk: String,
    ): String {
        // The key is a hash of ssid plus password, and pk is encrypted without padding, so its
        // byte length must be a multiple of 16 or doFinal throws.
        return AES.encrypt(
            (ssid + password).toByteArray().md5(),
            pk.toByteArray()
        ).md5().toHexString()
    }

    private object AES {
        fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(data)
        }

        fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            return cipher.doFinal(data)
        }
    }

    /**
     * AES 加密
     *
     * is_reset 是否需要重置
     *      0 不需要重置
     *      1 重置
     * productSecret 产品 key
     */
    fun packRegisterCode(
        isReset: Boolean,
        mac: String,
        passcode: String,
        gwDid: String?,
        productSecret: String
    ): String? {
        // 拼接原始待加密内容
        var data = "common_data:is_reset=${if (isReset) 1 else 0};data:mac=${mac}"
        if (gwDid != null) {
            // gwDid 不为空时追加 gw_did 字段
            data += "&gw_did=$gwDid"
        }
        // 采用 AES 的 ECB 模式，用 PKCS7 作为填充算法
        // pkcs7 会自动填充到字节数为 16 的整数倍
        return try {
            // PKCS7PADDING

            val keyBytes: ByteArray = productSecret.toByteArray()
            val plainBytes: ByteArray = data.toByteArray()

            // The raw secret bytes are the key, so productSecret must encode to 16, 24 or 32
            // bytes; otherwise, as with any cipher failure, the method returns null.
            val keySpec: SecretKeySpec =
                SecretKeySpec(keyBytes, "AES")

            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)

            // For example, "common_data:is_reset=1;data:mac=AABB" is 36 bytes, padded to 48,
            // giving 96 hex characters.
            cipher.doFinal(plainBytes)
                .joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
                .uppercase()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 遍历删除末尾的填充字节
     *
     * @param data 待处理的数据
     * @return 去除填充后的数据
     */
    fun removePadding(data: ByteArray): ByteArray {
        val limit = data.decodeToString()

        // 取不超过数据长度的最大 16 的整数倍
        var blockSize = 0
        var count = 1
        // blockSize becomes the largest multiple of 16 not above data.size, so 40 bytes gives 32.
        while (blockSize + 16 <= data.size) {
            blockSize += 16
        }
        // Up to 16 padding bytes, as far as the data reaches.
        for (i in 0..minOf(15, blockSize / 2 - 2)) {
            // Each step compares a character pair with the pair just before it, walking back from
            // blockSize; the bound keeps blockSize - 2i - 4 at zero or more.
            if (
                limit.substring(
                    blockSize - 2 * i - 2,
                    blockSize - 2 * i
                ) != limit.substring(
                    blockSize - 2 * i - 4,
                    blockSize - 2 * i - 2
                )
            ){
                // At the first differing pair, 2 * count characters are cut; if every pair
                // matches, nothing is cut.
                blockSize -= 2 * count
                break
            }
            count ++
        }
        return data.copyOfRange(0, blockSize)
    }

    /**
     * 解密批量注册的返回结果，当前固定返回空列表
     */
    fun unPackRegisterCode(
        data: ByteArray,
        productSecret: String
    ): UnPackRegisterDeviceRes {
        return UnPackRegisterDeviceRes(emptyList(), emptyList())
    }
}
