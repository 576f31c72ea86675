/*
 * Decodes a device-information reply, whose payload is a list of type-length-value entries, into
 * string fields that Gson can serialize, and builds the matching request. parse runs the base
 * parse first so that payload is filled, then walks the entries. pack sends command byte 0x7e with
 * an empty payload, not the value of cmd.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.google.gson.annotations.SerializedName

class GetDeviceInfoV5(mtu: Int) : BaseParserV5(mtu), DeviceInfoData {
    /**
     * Transient, so Gson leaves cmd out of the serialized device info; it is also not the byte
     * that pack sends.
     */
    @Transient
    override var cmd: Int = 0xff

    /**
     * parse never fills this field; reserve1 and reserve2 also stay null.
     */
    @SerializedName("hardwareInfo")
    override var hardwareInfo: String? = null

    @SerializedName("mcuHardVersion")
    override var mcuHardVersion: String? = null

    @SerializedName("mcuSoftVersion")
    override var mcuSoftVersion: String? = null

    @SerializedName("moduleHardVersion")
    override var moduleHardVersion: String? = null

    @SerializedName("moduleSoftVersion")
    override var moduleSoftVersion: String? = null

    @SerializedName("productKey")
    override var productKey: String? = null

    @SerializedName("protocolVersion")
    override var protocolVersion: String? = null

    @SerializedName("reserve1")
    override var reserve1: String? = null

    @SerializedName("reserve2")
    override var reserve2: String? = null

    @SerializedName("serialPortProtocolVersion")
    override var serialPortProtocolVersion: String? = null

    override fun parse(data: ByteArray): GetDeviceInfoV5 {
        super.parse(data)
        // Payload is a sequence of type-length-value entries
        var offset = 0
        // The loop needs at least the type and length bytes. For example, payload 01 02 61 62 sets
        // serialPortProtocolVersion to "ab" and moves offset to 4.
        while (offset + 1 < payload.size) {
            // The type is read as a signed byte, so values from 0x80 up become negative and match
            // no branch; unknown types are skipped but still advance offset.
            val type = payload[offset].toInt()
            val length = payload[offset + 1].toInt() and 0xff
            // A truncated last entry ends the walk, and fields already decoded are kept.
            if (offset + 2 + length > payload.size) break
            val value = payload.sliceArray(offset + 2 until offset + 2 + length)
            when (type) {
                1 -> this.serialPortProtocolVersion = value.decodeToString()
                2 -> this.protocolVersion = value.decodeToString()
                3 -> this.moduleHardVersion = value.decodeToString()
                4 -> this.moduleSoftVersion = value.decodeToString()
                5 -> this.mcuHardVersion = value.decodeToString()
                6 -> this.mcuSoftVersion = value.decodeToString()
                7 -> this.productKey = value.decodeToString()
            }
            offset += 2 + length
        }
        return this
    }


    fun pack(sn: UInt): BaseParserV5 {
        return super.pack(0x7e.toByte(), sn, byteArrayOf())
    }
}
