/*
 * Carries SDK types and JSON into NativeCommandParser and turns its numeric responses into Kotlin
 * Result values. Outgoing commands are Gson-serialized DeviceRequestCommand JSON. Incoming frames
 * become JSON first and then a type chosen by the caller. Data point writes and reads are built as
 * small JSON objects and encoded against a data point configuration string. Incoming data points
 * are Base64-decoded, decoded natively, then reshaped by extractDataPoint into one object holding
 * sn, cmd, data, alerts, faults and binary. The lenient jsonParser and its enum deserializers are
 * shared with NativeCommandParser for reading configurations.
 */
package com.gizwits.smart.sdk.parser

import android.util.Base64
import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointStatusTypeDeserializer
import com.gizwits.smart.sdk.common.DataPointType
import com.gizwits.smart.sdk.common.DataPointTypeDeserializer
import com.gizwits.smart.sdk.core.module.model.DecodedDataPoint
import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

object GizCommandParser {

    private val commandParser = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    /**
     * Reads decoded data points and configurations. The registered deserializers map the config's
     * type fields to DataPointType and DataPointStatusType, and lenient mode accepts loosely
     * formed JSON. NativeCommandParser also uses this instance through getJsonParser, so changing
     * it changes how configurations are read there too.
     */
    private val jsonParser = GsonBuilder()
        .registerTypeAdapter(
            DataPointType::class.java,
            DataPointTypeDeserializer()
        )
        .registerTypeAdapter(
            DataPointStatusType::class.java,
            DataPointStatusTypeDeserializer()
        )
        .disableHtmlEscaping().setLenient().create()

    /**
     * The result is typed by the caller's Type, for example a TypeToken type for a response class.
     * Native or Gson failures come back as Result.failure instead of being thrown.
     */
    fun <T> decodeResponseCommand(
        dataToDecode: ByteArray, responseCommandType: Type
    ): Result<T> {
        return decodeOldCommand(dataToDecode, responseCommandType)
    }

    private fun <T> decodeOldCommand(
        dataToDecode: ByteArray, responseCommandType: Type
    ): Result<T> {
        // The !! below assumes that a successful response carries decodedCommand. A failed decode
        // maps to UNKNOWN_DECODE_EXCEPTION, and the native error code is not passed on.
        val response = NativeCommandParser.decodeCommand(dataToDecode)
        return if (response.isSuccess) {
            val decodedCommand = response.decodedCommand!!
            // Throwable is caught so that a Gson mismatch, such as a string where the target
            // expects a number, becomes a failure instead of reaching the caller.
            try {
                Result.success(
                    commandParser.fromJson<T>(
                        decodedCommand, responseCommandType
                    )
                )
            } catch (e: Throwable) {
                Result.failure(e)
            }
        } else {
            Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
        }
    }

    private fun <T> decodeNewCommand(
        dataToDecode: ByteArray
    ): Result<T> {
        return Result.failure(Exception())
    }

    internal fun encodeRequestCommand(requestCommand: DeviceRequestCommand): Result<ByteArray> {
        return encodeOldCommand(requestCommand)
    }

    private fun encodeOldCommand(requestCommand: DeviceRequestCommand): Result<ByteArray> {
        // Gson omits null properties. The native encoder writes the remaining fields in the order
        // they appear in this JSON, so the order of properties in DeviceRequestCommand decides the
        // payload order.
        val jsonCommand = commandParser.toJson(requestCommand)
        val response = NativeCommandParser.encodeCommand(jsonCommand)
        return if (response.isSuccess) {
            Result.success(response.encodedCommand!!)
        } else {
            // Only this log line keeps the native error code; the Result carries the generic parse
            // exception.
            GizLog.logger.w("encode error${response.errorCode}")
            Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
        }
    }

    /**
     * Pass-through that returns the native response object as it is; callers inspect isSuccess and
     * errorCode themselves.
     */
    fun encodeDataPoint(
        dataPointToEncode: String, dataPointConfiguration: String
    ): EncodeDataPointResponse {
        return NativeCommandParser.encodeDataPoint(dataPointToEncode, dataPointConfiguration)
    }

    fun decodeDataPoint(
        dataPointToDecode: ByteArray, dataPointConfiguration: String
    ): DecodeDataPointResponse {
        return NativeCommandParser.decodeDataPoint(dataPointToDecode, dataPointConfiguration)
    }

    val version: String
        get() = NativeCommandParser.getVersion()

    /**
     * Copies every entry of the other object into the receiver; a key that is already present is
     * overwritten by the other object's value.
     */
    private fun JsonObject.merge(otherJsonObject: JsonObject) {
        for ((key, value) in otherJsonObject.entrySet()) {
            add(key, value)
        }
    }

    /**
     * Builds {"data": {...}} from name/value pairs. Because there is no action field, the native
     * encoder treats it as a write. Numbers stay numbers, enums become their ordinal, and byte
     * arrays and JsonArrays become Base64 strings; a JsonPrimitive passes through. Any other type,
     * including null, String, Short and Byte, returns GIZ_SDK_PRODUCTKEY_NOT_IN_SPECIFY before
     * anything is encoded.
     */
    fun encodeWriteDataPoint(
        dataPointConfig: String,
        vararg pairs: Pair<String, Any?>
    ): Result<ByteArray> {
        val dataJsonObject = JsonObject()
        pairs.forEach { (key, value) ->
            when (value) {
                is Int, is Long, is Float, is Double -> {
                    dataJsonObject.addProperty(key, value as Number)
                }
                is Enum<*> -> {
                    // The ordinal is the declaration index, so the Kotlin enum's order must match
                    // the enum list in the configuration; for example, the third constant is sent
                    // as 2.
                    dataJsonObject.addProperty(key, value.ordinal)
                }
                is Boolean -> {
                    dataJsonObject.addProperty(key, value as Boolean)
                }
                is ByteArray -> {
                    dataJsonObject.addProperty(key, Base64.encodeToString(value, Base64.NO_WRAP))
                }
                is JsonArray -> {
                    // Each element is cut to a byte, so 255 and -1 both become 0xFF and 256
                    // becomes 0. A non-numeric element throws out of this method instead of
                    // producing a failure.
                    val byteArray = value.map { it.asInt.toByte() }.toByteArray()
                    dataJsonObject.addProperty(key, Base64.encodeToString(byteArray, Base64.NO_WRAP))
                }
                is JsonPrimitive -> {
                    dataJsonObject.add(key, value)
                }
                else -> { return Result.failure(GizCtrlException.GIZ_SDK_PRODUCTKEY_NOT_IN_SPECIFY) }
            }
        }
        val adjustedDataJsonObject = JsonObject()
        adjustedDataJsonObject.add("data", dataJsonObject)
        val dataPoint = adjustedDataJsonObject.toString()
        val response = GizCommandParser.encodeDataPoint(dataPoint, dataPointConfig)
        return if (response.isSuccess) {
            // A successful response with no bytes gives an empty array, not a failure.
            Result.success(response.encodedDataPoint ?: ByteArray(0))
        } else {
            when (response.errorCode) {
                0 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                1 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                2 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                3 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                else -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
            }
        }
    }

    /**
     * Requests attribute values with {"action":1,"attrs":[...]}. Having no data object sends the
     * native encoder into its read branch. A null or empty attributes array sets every bitmap bit,
     * so every attribute is read. An unknown name makes the native encoder fail, which ends as
     * GIZ_SDK_DATAPOINT_PARSE_FAILED.
     */
    fun encodeReadDataPoint(
        dataPointConfig: String,
        attributes: JsonArray?
    ): Result<ByteArray> {
        val readData = attributes ?: JsonArray()
        val dataJsonObject = JsonObject()
        dataJsonObject.addProperty("action", 1)
        dataJsonObject.add("attrs", readData)
        val dataPoint = dataJsonObject.toString()
        val response = GizCommandParser.encodeDataPoint(dataPoint, dataPointConfig)
        return if (response.isSuccess) {
            Result.success(response.encodedDataPoint ?: ByteArray(0))
        } else {
            when (response.errorCode) {
                0 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                1 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                2 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                3 -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
                else -> Result.failure(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED)
            }
        }
    }

    /**
     * Takes the data point as Base64 text, decodes it natively, and hands the resulting JSON to
     * extractDataPoint together with the frame's sn and cmd. Malformed Base64 throws from
     * Base64.decode instead of becoming a failure.
     */
    fun decodeDataPoint(
        dataPointConfig: String,
        encodedDataPoint: String,
        sn: Number?,
        cmd: Number?
    ): Result<JsonObject> {
        val encodedByteArray = Base64.decode(encodedDataPoint, Base64.NO_WRAP)
        val response = GizCommandParser.decodeDataPoint(encodedByteArray, dataPointConfig)
        return if (response.isSuccess) {
            extractDataPoint(dataPointConfig, response.decodedDataPoint!!, sn, cmd)
        } else {
            when (response.errorCode) {
                4, 0 -> Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
                5, 1 -> Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
                6, 2 -> Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
                7, 3 -> Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
                else -> Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
            }
        }
    }

    /**
     * Reshapes the native decoder's JSON into the object callers see: sn and cmd (0 when null),
     * data, alerts, faults and binary. Alert, fault and enum entries arrive wrapped as {"value":
     * v} and are unwrapped here. If either JSON input fails to parse, the result is
     * UNKNOWN_DECODE_EXCEPTION.
     */
    fun extractDataPoint(
        dataPointConfig: String,
        decodedDataPoint: String,
        sn: Number?,
        cmd: Number?
    ): Result<JsonObject> {

        val extractDataPoint = JsonObject()
        extractDataPoint.addProperty("sn", sn ?: 0)
        extractDataPoint.addProperty("cmd", cmd ?: 0)
        extractDataPoint.add("data", JsonObject())
        extractDataPoint.add("alerts", JsonObject())
        extractDataPoint.add("faults", JsonObject())
        // Defaults are filled in first so that the early binary return still carries every key.
        extractDataPoint.addProperty("binary", "")

        val decodedData = try {
            jsonParser.fromJson(decodedDataPoint, DecodedDataPoint::class.java)
        } catch (e: Exception) {
            return Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
        }
        val normalData = decodedData.normalData ?: return Result.failure(
            GizCtrlException.UNKNOWN_DECODE_EXCEPTION
        )
        // A non-empty binary wins: data, alerts and faults keep the empty objects added above,
        // even if the decoder filled them.
        if (normalData.binary.isNotEmpty()) {
            extractDataPoint.addProperty("binary", normalData.binary)
            return Result.success(extractDataPoint)
        }
        val data = JsonObject()
        val alerts = JsonObject()
        val faults = JsonObject()

        normalData.data?.let {
            data.merge(it)
        }
        // Each fault entry is expected to be an object with a value field. A non-object entry
        // makes asJsonObject throw IllegalStateException, which is printed and skips that key. A
        // missing value field stores JsonNull under the key.
        normalData.faults?.entrySet()?.forEach { (key, valueObject) ->
            try {
                val value: JsonElement? = valueObject.asJsonObject["value"]
                faults.add(key, value)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        normalData.alerts?.entrySet()?.forEach { (key, valueObject) ->
            try {
                val value: JsonElement? = valueObject.asJsonObject["value"]
                alerts.add(key, value)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        // Enum values go into data after the plain values, so an enum key with the same name
        // replaces the plain entry.
        normalData.enumData?.entrySet()?.forEach { (key, value) ->
            try {
                val value1: JsonElement? = value.asJsonObject["value"]
                data.add(key, value1)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        // Extra data arrives as Base64 and is exposed as an array of unsigned byte values
        normalData.extraData?.entrySet()?.forEach { (key, value) ->
            val value1 = Base64.decode(value.asString, Base64.NO_WRAP).toHexString()
            val value2 = JsonArray()
            // Each byte is masked with 0xFF; for example, 0xFF (-1 as a signed Byte) is added as
            // 255.
            value1.hexToByteArray().forEach { byte ->
                value2.add(byte.toInt() and 0xFF)
            }
            data.add(key, value2)
        }

        // The configuration is parsed only after the values are collected, and a malformed
        // configuration still fails the whole decode.
        val dataPointDefinition = try {
            jsonParser.fromJson(dataPointConfig, DataPointConfig::class.java)
        } catch (e: Exception) {
            return Result.failure(GizCtrlException.UNKNOWN_DECODE_EXCEPTION)
        }
        // With no entities, the values are attached as decoded.
        val dataPoint = dataPointDefinition.entities.firstOrNull() ?: return Result.success(
            extractDataPoint.also { it.add("data", data); it.add("alerts", alerts); it.add("faults", faults) }
        )
        // Only the first entity's attrs are checked. A NUMBER value that is present is added again
        // in Number form, so a value held as the string "25" is serialized as the number 25.
        dataPoint.attrs.forEach { attr ->
            if (attr.dataType == DataPointType.NUMBER && data.has(attr.name)) {
                data.addProperty(attr.name, data[attr.name].asNumber)
            }
        }

        // These replace the empty placeholders added at the top.
        extractDataPoint.add("data", data)
        extractDataPoint.add("alerts", alerts)
        extractDataPoint.add("faults", faults)

        return Result.success(extractDataPoint)
    }

    /**
     * Lets NativeCommandParser parse configurations with the same type deserializers.
     */
    fun getJsonParser() = jsonParser
}
