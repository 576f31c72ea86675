/*
 * Tests the byte framing in BaseParser. pack lays out the header, a 7-bit variable length, flag,
 * command, serial number and payload, and parse reads them back. The length and length-prefixed
 * string helpers are checked at their edges.
 */
package com.gizwits.smart.sdk.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseParserTest {

    private fun bytes(vararg values: Int) = values.map { it.toByte() }

    @Test
    fun packLaysOutHeaderLengthFlagCmdSnAndPayload() {
        val frame = BaseParser().pack(0x0093u, 0x01020304u, bytes(0xAA, 0xBB))

        // 00000003 | len 9 | flag 00 | cmd 0093 | sn 01020304 | payload AABB
        assertEquals(bytes(0, 0, 0, 3, 9, 0, 0x00, 0x93, 1, 2, 3, 4, 0xAA, 0xBB), frame)
    }

    @Test
    fun parseReadsBackWhatPackBuiltWithATwoByteLength() {
        // 293 bytes make the counted length 300, which is past 127, so the length takes a second
        // byte.
        val payload = List(293) { it.toByte() }
        val frame = BaseParser().pack(0x0014u, 7u, payload)

        // 1 flag + 2 cmd + 4 sn + 293 payload = 300, in 7-bit groups low first: AC 02.
        assertEquals(bytes(0xAC, 0x02), frame.subList(4, 6))
        val parsed = BaseParser().parse(frame.toByteArray())
        assertTrue(parsed.isMatchHeader)
        assertEquals(300u, parsed.len)
        assertEquals(2, parsed.lenByteCount)
        assertEquals(bytes(0), parsed.flag)
        assertEquals(0x14, parsed.cmd)
        // content begins at the serial number, so sn 7 comes first as four big-endian bytes, ahead
        // of the payload.
        assertEquals(bytes(0, 0, 0, 7) + payload, parsed.content)
    }

    @Test
    fun variableLengthBothWaysAtTheGroupEdges() {
        val parser = BaseParser()
        // Group edges: 127 fits one byte; 128 is 0 with a carry, giving 80 01; 16384 = 2^14 needs
        // 80 80 01.
        mapOf(0 to bytes(0x00), 127 to bytes(0x7F), 128 to bytes(0x80, 0x01), 16384 to bytes(0x80, 0x80, 0x01))
            .forEach { (length, encoded) ->
                assertEquals(encoded, parser.getVariableLength(List(length) { 0 }))
                assertEquals(length.toUInt(), parser.decodeLen(encoded))
            }
    }

    @Test
    fun parseLeavesFramesWithoutTheHeaderOrTooShortUnread() {
        // With header 00000004 instead of 00000003 the frame is not read, and cmd stays at its
        // default 0.
        val foreign = BaseParser().parse(byteArrayOf(0, 0, 0, 4, 3, 0, 0, 1))
        assertFalse(foreign.isMatchHeader)
        assertEquals(0, foreign.cmd)

        // Header and length only: no flag or cmd to read.
        val short = BaseParser().parse(byteArrayOf(0, 0, 0, 3, 3))
        assertTrue(short.isMatchHeader)
        assertEquals(emptyList<Byte>(), short.flag)
        assertEquals(0, short.cmd)
    }

    @Test
    fun lengthPrefixedStringsReadAsAsciiOrHex() {
        val parser = BaseParser()
        parser.content = bytes(0x00, 0x03) + "abc".map { it.code.toByte() } + bytes(0x00, 0x02, 0x0A, 0xFF)

        // Each record starts with a two-byte big-endian length, and the returned index skips past
        // it and the text: 0 + 2 + 3 = 5, then 5 + 2 + 2 = 9.
        assertEquals(Pair("abc", 5), parser.parseLenStringFormat(0, DecodeType.ASCII))
        assertEquals(Pair("0AFF", 9), parser.parseLenStringFormat(5, DecodeType.HEX))
        // Nothing left to read: empty, index unchanged.
        assertEquals(Pair("", 9), parser.parseLenStringFormat(9, DecodeType.ASCII))
    }
}
