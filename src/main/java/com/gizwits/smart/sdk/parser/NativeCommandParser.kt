/*
 * Kotlin implementation of the codec that GizCommandParser calls. It converts between command JSON
 * and framed bytes, and between data point JSON and the bitmap-based byte layout described below.
 * Each public entry point wraps its work in try/catch and returns errorCode 0 on success. On
 * failure it returns the CodecException's code, or ERROR_INPUT for any other exception. Command
 * layouts come from the lookup tables. Data point layouts come from the first entity of the
 * configuration, parsed through GizCommandParser's shared Gson.
 */
package com.gizwits.smart.sdk.parser

import android.util.Base64
import com.gizwits.smart.sdk.common.DataPointAttribute
import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointType
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import kotlin.math.roundToLong

/**
 * The command and data point codec. A failure is a non-zero errorCode with no result.
 *
 * Command frames are `BaseParser.pack`: `00 00 00 03 | length | 00 | cmd(2) | sn(4) | payload`.
 * Payload fields go in a fixed order per command: strings as a 2-byte big-endian length and UTF-8
 * bytes, numbers as one byte, `data` (Base64) as its raw bytes.
 *
 * Data points: byte 0 is the action, then for a read ([ACTION_READ]) a bitmap of the requested
 * attributes, for a write ([ACTION_WRITE]) a bitmap and the values of the flagged attributes, for a
 * status (any other action) the values of all attributes. Attributes go in config order, bit i of
 * the bitmap is attribute i (byte i / 8, bit i % 8). Values: bool and enum index one byte, uint
 * the raw value in 4 bytes big-endian (raw = (value - addition) / ratio), binary a 2-byte length
 * and its bytes.
 */
object NativeCommandParser {

    /**
     * Action bytes; any other leading byte is handled as a status that carries every attribute.
     */
    const val ACTION_READ = 0x01
    const val ACTION_WRITE = 0x02

    /**
     * Codes returned in responses; success is a literal 0 and has no constant here.
     */
    private const val ERROR_INPUT = 1
    private const val ERROR_ATTRIBUTE = 2
    private const val ERROR_VALUE = 3

    /**
     * Carries a specific code to the catch of a public entry point; each of those catches it, so
     * it never leaves this object.
     */
    private class CodecException(val errorCode: Int) : Exception()

    /** Payload fields after the sn, per command code, in wire order. */
    private val responseFields = mapOf(
        1 to listOf("ssid", "password"),
        4 to listOf("did", "productKey", "mac"),
        5 to listOf("did", "productKey", "mac"),
        7 to listOf("passcode"),
        8 to listOf("passcode"),
        20 to listOf("wifiHardVersion", "wifiSoftVersion", "mcuHardVersion", "mcuSoftVersion", "wifiFirmwareID", "wifiFirmwareVersion"),
    )
    /**
     * Commands whose payload starts with one unsigned byte, exposed under this name.
     */
    private val numberFields = mapOf(9 to "loginResult")
    /**
     * Commands whose whole payload is passed on as Base64 under data.
     */
    private val dataCommands = setOf(147, 148)

    /**
     * BaseParser parses the frame, and the content must hold at least the 4-byte sn. The payload
     * after the sn is read in the table order for parser.cmd: length-prefixed strings, then a
     * single number byte, then the raw payload as Base64. A command found in no table yields only
     * cmd and sn. Bytes left after the listed fields are ignored.
     */
    fun decodeCommand(dataToDecode: ByteArray): DecodeCommandResponse = try {
        val parser = BaseParser().parse(dataToDecode)
        if (!parser.isMatchHeader || parser.content.size < 4) throw CodecException(ERROR_INPUT)
        val payload = parser.content.drop(4).toByteArray()
        val json = JsonObject()
        json.addProperty("cmd", parser.cmd)
        json.addProperty("sn", parser.bytesToInt(parser.content.take(4)))
        var offset = 0
        responseFields[parser.cmd]?.forEach { name ->
            val length = readLength(payload, offset)
            // Example: payload 00 03 61 62 63 gives the string "abc" and moves offset to 5.
            json.addProperty(name, String(payload, offset + 2, length, Charsets.UTF_8))
            offset += 2 + length
        }
        numberFields[parser.cmd]?.let { name ->
            if (payload.isEmpty()) throw CodecException(ERROR_INPUT)
            // Masked so that 0xFF reads as 255, not -1.
            json.addProperty(name, payload[0].toInt() and 0xFF)
        }
        if (parser.cmd in dataCommands) json.addProperty("data", Base64.encodeToString(payload, Base64.NO_WRAP))
        DecodeCommandResponse(0, json.toString())
    } catch (e: Exception) {
        // Exceptions from BaseParser or from string decoding report ERROR_INPUT.
        DecodeCommandResponse((e as? CodecException)?.errorCode ?: ERROR_INPUT)
    }

    /**
     * Walks the JSON in its own key order, so the field order of the input string is the wire
     * order. cmd is required and sn defaults to 0. Numbers are written as one byte holding the low
     * 8 bits of asInt, so 300 goes out as 44. Strings are length-prefixed UTF-8, and data is
     * written as raw bytes. Arrays, objects and null stop with ERROR_VALUE.
     */
    fun encodeCommand(dataToEncode: String): EncodeCommandResponse = try {
        val json = JsonParser.parseString(dataToEncode).asJsonObject
        val cmd = json.get("cmd")?.asInt ?: throw CodecException(ERROR_INPUT)
        val sn = json.get("sn")?.asInt ?: 0
        val payload = ByteArrayOutputStream()
        for ((name, value) in json.entrySet()) {
            when {
                // pack writes these into the frame header, so they are skipped in the payload.
                name == "cmd" || name == "sn" -> Unit
                name == "data" -> payload.write(Base64.decode(value.asString, Base64.NO_WRAP))
                // Wi-Fi provisioning sends the password Base64 encoded.
                name == "password" && cmd == 1 -> writeLengthPrefixed(payload, Base64.decode(value.asString, Base64.NO_WRAP))
                value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> payload.write(value.asInt)
                value.isJsonPrimitive -> writeLengthPrefixed(payload, value.asString.toByteArray(Charsets.UTF_8))
                else -> throw CodecException(ERROR_VALUE)
            }
        }
        // cmd and sn are reinterpreted as unsigned, so an sn of -1 is sent as 0xFFFFFFFF and cmd
        // keeps only its low 16 bits.
        val frame = BaseParser().pack(cmd.toUShort(), sn.toUInt(), payload.toByteArray().toList())
        EncodeCommandResponse(0, frame.toByteArray())
    } catch (e: Exception) {
        EncodeCommandResponse((e as? CodecException)?.errorCode ?: ERROR_INPUT)
    }

    /**
     * Chooses the layout from action (default write) and from whether data is an object. A name
     * that is not in the configuration fails with ERROR_ATTRIBUTE before any byte is written.
     * Example with boolean attrs [a, b, c] and data {"c":true,"a":false}: the output is 02, then
     * bitmap 05 (bits 0 and 2), then a's 00 and c's 01. Values follow config order, not input
     * order.
     */
    fun encodeDataPoint(
        dataPointToEncode: String,
        dataPointConfiguration: String
    ): EncodeDataPointResponse = try {
        val attrs = attributes(dataPointConfiguration)
        val input = JsonParser.parseString(dataPointToEncode).asJsonObject
        val out = ByteArrayOutputStream()
        val data = input.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val action = input.get("action")?.asInt ?: ACTION_WRITE
        when {
            // A read is produced only when there is no data object; with data present, action 1
            // falls through to the status branch below.
            data == null && action == ACTION_READ -> {
                val names = input.get("attrs")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
                names.forEach { name -> if (attrs.none { it.name == name }) throw CodecException(ERROR_ATTRIBUTE) }
                out.write(ACTION_READ)
                // An empty name list sets every bit, which requests all attributes.
                out.write(bitmap(attrs) { names.isEmpty() || it.name in names })
            }
            // A write or status without a data object is rejected.
            data == null -> throw CodecException(ERROR_INPUT)
            action == ACTION_WRITE -> {
                data.keySet().forEach { name -> if (attrs.none { it.name == name }) throw CodecException(ERROR_ATTRIBUTE) }
                out.write(ACTION_WRITE)
                out.write(bitmap(attrs) { data.has(it.name) })
                attrs.filter { data.has(it.name) }.forEach { writeValue(out, it, data.get(it.name)) }
            }
            else -> {
                // A status (read answer or report): every attribute, a missing one as zero.
                out.write(action)
                // data.get gives null for an absent attribute, and writeValue encodes that as
                // zero, false or empty.
                attrs.forEach { writeValue(out, it, data.get(it.name)) }
            }
        }
        EncodeDataPointResponse(0, out.toByteArray())
    } catch (e: Exception) {
        EncodeDataPointResponse((e as? CodecException)?.errorCode ?: ERROR_INPUT)
    }

    /**
     * Reverses encodeDataPoint into the JSON shape extractDataPoint reads: deviceType 0, action,
     * and normalData holding binary, data, enumData, extData, alerts and faults. For read and
     * write, the bitmap after byte 0 selects the attributes. A read returns only their names in
     * attrs and reads no values. Outside a read, every byte must be consumed, and trailing bytes
     * fail with ERROR_INPUT.
     */
    fun decodeDataPoint(
        dataPointToDecode: ByteArray,
        dataPointConfiguration: String
    ): DecodeDataPointResponse = try {
        val attrs = attributes(dataPointConfiguration)
        if (dataPointToDecode.isEmpty()) throw CodecException(ERROR_INPUT)
        val action = dataPointToDecode[0].toInt() and 0xFF
        // A one-element array so that the nested take in readValue can move the shared position
        // forward.
        val cursor = intArrayOf(1)
        val included: List<DataPointAttribute> = when (action) {
            ACTION_READ, ACTION_WRITE -> {
                // Rounds up; for example, 9 attributes need 2 bitmap bytes.
                val mapSize = (attrs.size + 7) / 8
                if (dataPointToDecode.size < 1 + mapSize) throw CodecException(ERROR_INPUT)
                cursor[0] += mapSize
                // Attribute i is bit i % 8 of byte 1 + i / 8, so bitmap 05 includes attributes 0
                // and 2.
                attrs.filterIndexed { i, _ -> (dataPointToDecode[1 + i / 8].toInt() shr (i % 8)) and 1 == 1 }
            }
            else -> attrs
        }
        val normalData = JsonObject().apply {
            addProperty("binary", "")
            add("data", JsonObject())
            add("enumData", JsonObject())
            add("extData", JsonObject())
            add("alerts", JsonObject())
            add("faults", JsonObject())
        }
        val result = JsonObject()
        result.addProperty("deviceType", 0)
        result.addProperty("action", action)
        if (action == ACTION_READ) {
            result.add("attrs", JsonArray().apply { included.forEach { add(it.name) } })
        } else {
            included.forEach { readValue(dataPointToDecode, cursor, it, normalData) }
            if (cursor[0] != dataPointToDecode.size) throw CodecException(ERROR_INPUT)
        }
        result.add("normalData", normalData)
        DecodeDataPointResponse(0, result.toString())
    } catch (e: Exception) {
        DecodeDataPointResponse((e as? CodecException)?.errorCode ?: ERROR_INPUT)
    }

    fun getVersion(): String = "kotlin-1.0"

    /**
     * Only the first entity's attrs are used. A config that parses to null, or one with no entity,
     * fails with ERROR_INPUT. Gson syntax errors also end as ERROR_INPUT in the calling entry
     * point.
     */
    private fun attributes(configuration: String): List<DataPointAttribute> {
        val config = GizCommandParser.getJsonParser().fromJson(configuration, DataPointConfig::class.java)
            ?: throw CodecException(ERROR_INPUT)
        return config.entities.firstOrNull()?.attrs?.toList() ?: throw CodecException(ERROR_INPUT)
    }

    /**
     * Bits fill from the least significant end; attribute 9 sets bit 1 of byte 1.
     */
    private fun bitmap(attrs: List<DataPointAttribute>, isSet: (DataPointAttribute) -> Boolean): ByteArray {
        val map = ByteArray((attrs.size + 7) / 8)
        attrs.forEachIndexed { i, attr -> if (isSet(attr)) map[i / 8] = (map[i / 8].toInt() or (1 shl (i % 8))).toByte() }
        return map
    }

    /**
     * Reads a big-endian unsigned 16-bit length and checks that both the prefix and the body it
     * announces fit; for example, 01 02 gives 258.
     */
    private fun readLength(bytes: ByteArray, offset: Int): Int {
        if (offset + 2 > bytes.size) throw CodecException(ERROR_INPUT)
        val length = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        if (offset + 2 + length > bytes.size) throw CodecException(ERROR_INPUT)
        return length
    }

    /**
     * write(Int) keeps only the low 8 bits, so these two calls emit the size big-endian, and a
     * size above 65535 keeps only its low 16 bits.
     */
    private fun writeLengthPrefixed(out: ByteArrayOutputStream, bytes: ByteArray) {
        out.write(bytes.size shr 8)
        out.write(bytes.size)
        out.write(bytes)
    }

    /**
     * Absent values and JSON null encode as the type's zero. Any conversion error, such as asInt
     * on non-numeric text, becomes ERROR_VALUE. CodecExceptions are rethrown unchanged, so
     * ERROR_ATTRIBUTE survives.
     */
    private fun writeValue(out: ByteArrayOutputStream, attr: DataPointAttribute, value: JsonElement?) {
        val present = value != null && !value.isJsonNull
        try {
            when (attr.dataType) {
                DataPointType.BOOLEAN -> out.write(if (present && value!!.asBoolean) 1 else 0)
                DataPointType.ENUM -> {
                    val index = if (present) value!!.asInt else 0
                    // With an empty enums list, any non-negative index passes, and write keeps
                    // only its low byte.
                    if (index < 0 || (attr.enums.isNotEmpty() && index >= attr.enums.size)) throw CodecException(ERROR_VALUE)
                    out.write(index)
                }
                DataPointType.NUMBER -> {
                    val spec = attr.intSpecification
                    // Example: ratio 0.5, addition -20 and value 5 give (5 + 20) / 0.5 = 50, sent
                    // as 00 00 00 32. A negative raw value or one wider than 32 bits fails.
                    val raw = if (present) ((value!!.asDouble - spec.addition) / spec.ratio).roundToLong() else 0L
                    if (raw < 0 || raw > 0xFFFFFFFFL) throw CodecException(ERROR_VALUE)
                    for (shift in intArrayOf(24, 16, 8, 0)) out.write((raw shr shift).toInt())
                }
                // A missing binary value is sent as a zero length with no bytes.
                DataPointType.BINARY -> writeLengthPrefixed(out, if (present) Base64.decode(value!!.asString, Base64.NO_WRAP) else ByteArray(0))
                DataPointType.UNKNOWN -> throw CodecException(ERROR_ATTRIBUTE)
            }
        } catch (e: CodecException) {
            throw e
        } catch (e: Exception) {
            throw CodecException(ERROR_VALUE)
        }
    }

    /**
     * Reads one attribute at cursor[0] and moves the cursor forward. The value is filed by status
     * type first and data type second, so alerts and faults take precedence over enum. Enum, alert
     * and fault values are wrapped as {"value": v}, while binary and plain values are stored bare.
     */
    private fun readValue(bytes: ByteArray, cursor: IntArray, attr: DataPointAttribute, normalData: JsonObject) {
        // Bounds-checked slice; this is where a frame that is too short is reported as
        // ERROR_INPUT.
        fun take(count: Int): ByteArray {
            if (cursor[0] + count > bytes.size) throw CodecException(ERROR_INPUT)
            return bytes.copyOfRange(cursor[0], cursor[0] + count).also { cursor[0] += count }
        }
        val value: JsonElement = when (attr.dataType) {
            DataPointType.BOOLEAN -> JsonPrimitive(take(1)[0].toInt() != 0)
            DataPointType.ENUM -> JsonPrimitive(take(1)[0].toInt() and 0xFF)
            DataPointType.NUMBER -> {
                val raw = take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                // Inverse of the encoder: raw 50 with ratio 0.5 and addition -20 gives 5.0, stored
                // as the Long 5 because it has no fraction, while a result such as 2.5 stays a
                // Double.
                val real = raw * attr.intSpecification.ratio + attr.intSpecification.addition
                JsonPrimitive(if (real % 1.0 == 0.0) real.toLong() else real)
            }
            DataPointType.BINARY -> {
                val length = readLength(bytes, cursor[0])
                // Skips the 2-byte prefix, which readLength only inspected.
                cursor[0] += 2
                JsonPrimitive(Base64.encodeToString(take(length), Base64.NO_WRAP))
            }
            DataPointType.UNKNOWN -> throw CodecException(ERROR_ATTRIBUTE)
        }
        fun wrapped() = JsonObject().apply { add("value", value) }
        when {
            attr.dataStatusType == DataPointStatusType.ALERT -> normalData.getAsJsonObject("alerts").add(attr.name, wrapped())
            attr.dataStatusType == DataPointStatusType.FAULT -> normalData.getAsJsonObject("faults").add(attr.name, wrapped())
            attr.dataType == DataPointType.ENUM -> normalData.getAsJsonObject("enumData").add(attr.name, wrapped())
            // Binary values go into extData as bare Base64 text.
            attr.dataType == DataPointType.BINARY -> normalData.getAsJsonObject("extData").add(attr.name, value)
            else -> normalData.getAsJsonObject("data").add(attr.name, value)
        }
    }
}
