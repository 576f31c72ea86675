// The pump's data point values, as the device stand-ins (MQTT, LAN, BLE module) keep them: writes
// decoded and status payloads encoded with the project's own codec (NativeCommandParser).
package standin.device

import com.gizwits.smart.sdk.parser.NativeCommandParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class DataPoints(val config: String, initial: JsonObject = JsonObject()) {
    /** Named values: bool, enum index, number, binary as Base64. */
    val values: JsonObject = initial.deepCopy()

    /** What a data point payload from the app asked for: the names of a read, else null. */
    @Synchronized
    fun apply(payload: ByteArray): JsonArray? {
        val response = NativeCommandParser.decodeDataPoint(payload, config)
        check(response.isSuccess) { "undecodable data point payload, error ${response.errorCode}" }
        val decoded = JsonParser.parseString(response.decodedDataPoint).asJsonObject
        if (decoded.get("action").asInt == NativeCommandParser.ACTION_READ) return decoded.getAsJsonArray("attrs")
        val normal = decoded.getAsJsonObject("normalData")
        for (group in listOf("data", "extData")) normal.getAsJsonObject(group).entrySet().forEach { (k, v) -> values.add(k, v) }
        for (group in listOf("enumData", "alerts", "faults")) {
            normal.getAsJsonObject(group).entrySet().forEach { (k, v) -> values.add(k, v.asJsonObject.get("value")) }
        }
        return null
    }

    @Synchronized
    fun set(name: String, value: Any) {
        when (value) {
            is Boolean -> values.addProperty(name, value)
            is Number -> values.addProperty(name, value)
            else -> values.addProperty(name, value.toString())
        }
    }

    /** A status payload of every value: action 3 answers a read, 4 reports. */
    @Synchronized
    fun status(action: Int): ByteArray {
        val input = JsonObject().apply {
            addProperty("action", action)
            add("data", values)
        }
        val response = NativeCommandParser.encodeDataPoint(input.toString(), config)
        check(response.isSuccess) { "cannot encode status, error ${response.errorCode}" }
        return response.encodedDataPoint!!
    }
}
