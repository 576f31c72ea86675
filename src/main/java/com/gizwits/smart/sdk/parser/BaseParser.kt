/*
 * Frames and unframes messages that start with a fixed four-byte header, followed by a
 * variable-length size field (7 bits per byte, high bit set when another byte follows), one flag
 * byte, a two-byte command and a content area. pack builds header + length + content. parse fills
 * the fields in wire order and returns early at the first slice that does not fit, so later fields
 * keep their previous values. The string readers take a cursor into content and return the decoded
 * text with the next cursor, so subclasses can chain reads field after field. The remaining
 * helpers convert between bytes, hex, binary strings and a CRC-16 with polynomial 0xA001.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.extend.convertToBytes
import com.gizwits.smart.sdk.extend.toRealUInt

open class BaseParser {
    //是否命中协议头
    var isMatchHeader = false

    //协议头，定长4个字节
    var header: List<Byte> = listOf(0, 0, 0, 3)
    /**
     * Value decoded from the length field; parse does not compare it with the number of bytes
     * actually received.
     */
    var len: UInt = 0u
    /**
     * Number of bytes the length field took up; for example 2 for [0xAC, 0x02].
     */
    var lenByteCount = 0
    var flag: List<Byte> = emptyList()
    open var cmd = 0
    var sn: List<Byte> = emptyList()
    var content: List<Byte> = emptyList()
    var packRawData = byteArrayOf()


    //===========================================================
    // 通用组包入口
    //===========================================================
    /**
     * 当定长4字节的协议头 == 0x00_00_00_03_时 则命中当前解析
     */
    /**
     * |     HEAD     |   Mutable Length |            特征 0             |   2Bytes |              |             |             |
     * | 0x00_00_00_03|          0x??    |   0  0  0  0  0  0  0  0     |   0~65536|     0x??     |             | V.Len (0~n) |
     * |              |                  |                              |        |              |             |             |
     * |              |                  | |        Service       |   F     |  L  |   C   |Header | Auth |    V0       | V1 (0~n)|
     * |              |                  | | Product Key Reserved |DataXFlag|Encrpt|RetFlag|Reserved|Status| Version 0    |Command  |
     * |              |                  |                                                                      |  Content|
     * | Magic Number |  Message Length  |                                        V.Len                         | Msg (0~n)|
     *
     */
    fun pack(cmd: UShort, sn: UInt, payload: List<Byte>): List<Byte> {
        // The command is written big-endian, e.g. 0x0093 becomes [0x00, 0x93].
        val cmdList = uintShortConvertToBytes(cmd)
        val snList = sn.convertToBytes()
        // The leading 0 sits where parse reads the flag byte. The length written below counts this
        // byte plus the command, the sn bytes and the payload.
        val contentList = mutableListOf<Byte>(0).apply {
            addAll(cmdList)
            addAll(snList)
            addAll(payload)
        }
        val variableLength = getVariableLength(contentList)
        // The length is computed over contentList only, so the header and the length bytes
        // themselves are not counted.
        return header + variableLength + contentList
    }


    /**
     * 流式解析
     * 2 3 4
     * cmd ok 4字节，带数据
     * content
     */
    open fun parse(data: ByteArray): BaseParser {
        val list = data.toMutableList()
        if (checkHeader(list)) {
            // parse only ever sets this to true and never clears it.
            isMatchHeader = true
            splitBytesToArray(4, list.size - 1, list)?.apply {
                //从4位置截到末尾
                if (isNotEmpty()) {
                    //get variable length
                    val hmaVal = getProtocolLen(this.toByteArray())
                    //解析 len
                    splitBytesToArray(4, 3 + hmaVal, data.toMutableList())?.run {
                        len = decodeLen(this)
                        lenByteCount = hmaVal
                    } ?: return this@BaseParser
                    //解析flag
                    splitBytesToArray(4 + hmaVal, 4 + hmaVal, data.toMutableList())?.run {
                        flag = this
                    } ?: return this@BaseParser
                    //解析 cmd
                    splitBytesToArray(5 + hmaVal, 6 + hmaVal, data.toMutableList())?.run {
                        cmd = bytesToInt(this)
                    } ?: return this@BaseParser
                    //解析 content 数据区，后面由子类解析
                    splitBytesToArray(7 + hmaVal, data.size - 1, data.toMutableList())?.run {
                        content = this
                    } ?: return this@BaseParser
                }
            }
        }
        return this
    }


    /**
     * 说明：Length 转换算法 按照最高位为符号位，以每个字节的7个位来表示长度
     */
    internal fun decodeLen(bytes: List<Byte>): UInt {
        // The 7-bit groups are read least significant first until a byte with a clear high bit.
        // Example: [0xAC, 0x02] gives 44 + 2*128 = 300.
        var index = 0
        var head = 0u
        var multiplier = 1
        var value: UInt
        do {
            value = bytes[index].toRealUInt()
            //低7位
            head += (value and 0x7Fu) * multiplier.toUInt()
            multiplier *= 0x80
            index++
        } while ((value and 0x80u) != 0u)
        return head
    }

    /**
     * 获得 Mutable Length 长度
     */
    private fun getProtocolLen(protocol: ByteArray): Int {
        // Example: [0xAC, 0x02, ...] stops at index 1 and returns 2. If every byte has its high
        // bit set, it returns size + 1, and the length slice in parse then fails.
        var len = 0
        while (len < protocol.size) {
            if (fillString(uintToBinaryString(protocol[len].toRealUInt()), 8)[0] != '1') {
                break
            }
            len++
        }
        return len + 1
    }

    private fun uintShortConvertToBytes(uiShort: UShort): MutableList<Byte> {
        return mutableListOf<Byte>(
            (0xffff and uiShort.toInt() shr 8).toByte(),
            uiShort.toByte()
        )
    }

    /**
     * 游标所到位置结束
     */
    internal fun parseToEnd(curIndex: Int): Pair<String, Int> {
        // Reads bytes from curIndex up to a zero byte. The returned index points past that zero.
        // Example: content [0x41, 0x42, 0x00, 0x43] from 0 gives ("AB", 3). Without a zero, the
        // index ends at content.size.
        var index = curIndex
        var str = ""
        if (index >= content.size) return Pair("", index)
        val content = content.toMutableList()
        with(content.subList(index, content.size)) {
            for (elem in this) {
                val char = elem.toInt()
                index++
                if (char == 0) {
                    //遇到0 截止
                    break
                }
                str += char.toChar()
            }
        }
        return Pair(str, index)
    }

    /**
     * 以 Len （1字节）+ ASCII 编码 组成  + [Assic、16进制]
     */
    fun parseLenStringFormat(
        index: Int,
        type: DecodeType
    ): Pair<String, Int> {
        var endIndex = index
        var cursor = index
        var str = ""
        // The length prefix is read as two big-endian bytes at index and index+1. Example: [0x00,
        // 0x03, 'a', 'b', 'c'] from 0 gives ("abc", 5). If the prefix does not fit, the result is
        // ("", index). If only the text is short, the cursor still advances by 2 + length.
        splitBytesToArray(index, index + 1, content.toMutableList())?.run {
            val dataLength = bytesToInt(this)
            cursor += 2 //游标后移2个数据结构
            endIndex += (dataLength + 2) //最终游标移动2 + Len位 减1
            str = parseStringFormat(cursor, endIndex - 1, type)
        }
        return Pair(str, endIndex)
    }

    /**
     * 以 ASCII 编码  + [Assic、16进制]
     */
    internal fun parseStringFormat(
        start: Int,
        end: Int,
        type: DecodeType
    ): String {
        var result = ""
        // The range is inclusive. Any other type gives uppercase hex pairs, e.g. [0x0A, 0xFF]
        // becomes "0AFF". An out-of-range slice gives "".
        splitBytesToArray(start, end, content.toMutableList())?.run {
            when (type) {
                DecodeType.ASCII -> result = String(this.toByteArray(), Charsets.US_ASCII)
                else -> {
                    result = this.joinToString("") { "%02X".format(it) }
                }
            }
        }
        return result
    }


    /**
     * 用于字符串补零 00
     */
    internal fun fillString(binaryString: String, length: Int): String {
        // Left-pads with '0' up to length; longer strings are returned unchanged.
        var binaryString = binaryString
        var binaryLength = binaryString.length
        var tempNum = length - binaryLength
        if (tempNum > 0) {
            while (tempNum > 0) {
                binaryString = "0$binaryString"
                tempNum--
            }
        }
        return binaryString
    }

    /**
     * 将ASCII编码转换成字节数组
     *
     * @param str
     * @return
     */
    internal fun asciiStringToBytes(str: String): MutableList<Byte> {
        // Each char code is cut to its low 8 bits.
        return str.map {
            it.code.toByte()
        }.toMutableList()
    }


    /**
     * 数字转二进制字符串
     *
     * @return 二进制字符串,没有二进制标志
     */
    private fun uintToBinaryString(uInt: UInt): String {
        return uInt.toString(2)
    }

    /**
     * 说明：Length 转换算法 按照最高位为符号位，以每个字节的7个位来表示长度，
     * 00000000 00000000 00000011 00000011
     */
    internal fun getVariableLength(contentBytes: List<Byte>): List<Byte> {
        // Emits 7-bit groups least significant first, setting the high bit while higher bits
        // remain. Example: 300 = 100101100b, so the last seven bits 0101100 give 0xAC, then "10"
        // gives 0x02, for [0xAC, 0x02]. A size of 0 gives [0x00].
        val len = contentBytes.size
        //数字转二进制字符串
        val binaryString = uintToBinaryString(len.toUInt())
        val result = mutableListOf<Byte>()
        var binaryStringLength = binaryString.length
        while (binaryStringLength > 0) {
            var index = binaryStringLength - 7
            var subStrEnd = 7
            if (index < 0) {
                subStrEnd += index
                index = 0
            }
            val bin7Len = binaryString.substring(index, index + subStrEnd)
            val symbol = if (index > 0) "1" else "0"
            //字节补齐8位，添加到尾部
            result.add("$symbol$bin7Len".toInt(2).toByte())
            binaryStringLength -= 7
        }
        return result
    }

    /**
     * Big-endian: [0x01, 0x02] gives 258. Beyond four bytes, the high bytes shift out.
     */
    internal fun bytesToInt(bytes: List<Byte>): Int {
        var result = 0
        bytes.forEach {
            result = result shl 8 or (it.toInt() and 0xFF)
        }
        return result
    }

    internal fun bytesToLong(bytes: List<Byte>): Long {
        // Little-endian, unlike bytesToInt: [0x01, 0x02] gives 513.
        return bytes.toByteArray().foldIndexed(0L) { index, acc, byte ->
            acc or ((byte.toLong() and 0xFFL) shl (index * 8))
        }
    }

    /**
     * 4字节协议头 符合条件：0x00_00_00_03_时
     */
    internal fun checkHeader(bytes: List<Byte>): Boolean {
        if (bytes.size < 4) return false
        val headData = bytes.subList(0, 4)
        // List equality compares the first four bytes element by element with header.
        if (headData == header) return true
        return false
    }

    /**
     * 二进制字符串转换成UInt8 类型字节数组
     *
     * @param binaryString
     * @return
     */
    internal fun binaryStringToUInt8Array(binaryString: String): List<Byte> {
        // The last chunk may be shorter than 8 and is parsed as it is; chunks that are not valid
        // binary are skipped. Example: "1000000101" gives [0x81, 0x01].
        val stringArray = binaryString.chunked(8)
        val uInt8Array = mutableListOf<Byte>()
        stringArray.forEach {
            val value = it.toIntOrNull(2)?.toByte()
            if (value != null) {
                uInt8Array.add(value)
            }
        }
        return uInt8Array
    }

    /**
     * 字节流转HEX字符串
     */
    internal fun bytesToHexString(bytes: ByteArray): String {
        //16进制字符集
        val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
        //创建两倍长度的char数组
        val hexChars = CharArray(bytes.size * 2)
        bytes.forEachIndexed { index, byte ->
            //无符号转换，忽略高位补齐
            val v = byte.toInt() and 0xFF
            //一个字节转换成2个16进制字符
            //高4位
            hexChars[index * 2] = HEX_ARRAY[v ushr 4]
            //低4位
            hexChars[index * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * HEX字符串转bytes
     */
    internal fun hexStringToByteArray(hex: String): ByteArray {
        // A trailing odd character is ignored; a non-hex pair throws NumberFormatException.
        val len = hex.length / 2
        val data = ByteArray(len)
        for (i in 0 until len) {
            data[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return data
    }

    internal fun crc16modbus(bytes: ByteArray): ByteArray {
        // CRC寄存器的初始值
        var crc = 0xFFFF

        // Each byte is XORed into the low bits, then shifted right eight times, XORing 0xA001
        // whenever a 1 bit drops out.
        for (byte in bytes) {
            // 将字节值与当前CRC值进行异或运算
            crc = crc xor (byte.toInt() and 0xFF)

            for (i in 0 until 8) {
                crc = if (crc and 0x0001 != 0) {
                    crc shr 1 xor 0xA001
                } else {
                    crc shr 1
                }
            }
        }

        // 将CRC值转换为字节数组
        val highByte = (crc shr 8 and 0xFF).toByte()
        val lowByte = (crc and 0xFF).toByte()

        // The result puts the high byte first.
        return byteArrayOf(highByte, lowByte)
    }
}
