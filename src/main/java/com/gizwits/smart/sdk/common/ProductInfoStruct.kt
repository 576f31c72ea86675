/*
 * Holds a product key and secret that Gson maps by the same names, and derives a short hex key
 * from the product key.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName
import java.util.zip.CRC32

data class ProductInfoStruct(
    @SerializedName("productKey")
    var productKey: String,
    @SerializedName("productSecret")
    var productSecret: String
) {
    val shotProductKey: String get() {
        val crc32 = CRC32()
        crc32.update(productKey.toByteArray())
        // The CRC32 of the key's UTF-8 bytes, written as lowercase hex and zero-padded to eight
        // digits, so 0x1a2b becomes "00001a2b".
        return crc32.value.toString(16).padStart(8, '0')
    }
}
