package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.parser.BaseParser

class CheckCanOTAParser : BaseParser() {
    var version = 0
    var type = GizOTAFirmwareType.Module// 1:模组 其他:mcu
    var state = 1
    override var cmd = 0x41
    override fun parse(data: ByteArray): CheckCanOTAParser {
        super.parse(data)
        // Only 1 means Module; the 2 that pack sends for MCU, like any other value, reads as MCU.
        type = if (content[0].toByte() == 1.toByte()) {
            GizOTAFirmwareType.Module
        } else {
            GizOTAFirmwareType.MCU
        }
        state = content[1].toByte().toInt()
        version = content[2].toInt()
        return this
    }

    fun pack(type: GizOTAFirmwareType): BaseParser {
        val t = if (type == GizOTAFirmwareType.MCU) 2 else 1
        var datas = byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x03.toByte())
        //加入长度
        datas += byteArrayOf(0x04.toByte())
        //加入flag
        datas += byteArrayOf(0x00.toByte())
        //加入cmd
        datas += byteArrayOf(0x00.toByte(), cmd.toByte())
        // Last byte; the length 04 covers flag, both cmd bytes and this one.
        datas += byteArrayOf(t.toByte())
        packRawData = datas
        return this
    }

}
