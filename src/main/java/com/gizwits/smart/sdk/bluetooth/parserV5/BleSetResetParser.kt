/*
 * Builds a fixed nine-byte set-reset command in the older BaseParser format. Only the last byte
 * changes, 0x00 when result is true and 0x01 otherwise.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.parser.BaseParser

class BleSetResetParser : BaseParser() {

    override fun parse(data: ByteArray): BleSetResetParser {
        super.parse(data)
        return this
    }

    /**
     * 获取设置重置值命令
     *
     * @param result 是否执行重置操作
     *
     * @return 命令 ByteArray
     */
    fun pack(result: Boolean): ByteArray {
        return byteArrayOf(
            0x00,
            0x00, 0x00,
            0x03, 0x04, 0x00, 0x00,
            99, if (result) 0x00 else 0x01
        )
    }
}
