/*
 * Gson adapter that turns a data point's "type" string into DataPointStatusType by matching four
 * exact lowercase strings.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DataPointStatusTypeDeserializer : JsonDeserializer<DataPointStatusType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DataPointStatusType {
        try {
            // asString throws for JSON objects, arrays and null; the catch turns that into
            // UNKNOWN.
            val jsonPrimitive = json.asString
            when (jsonPrimitive) {
                "fault" -> return DataPointStatusType.FAULT
                "alert" -> return DataPointStatusType.ALERT
                "status_readonly" -> return DataPointStatusType.READONLY
                "status_writable" -> return DataPointStatusType.WRITABLE
            }
        } catch (e: Exception) {
            return DataPointStatusType.UNKNOWN
        }

        // Reached when the string matches none of the four cases, for example "Fault", because
        // matching is case-sensitive.
        return DataPointStatusType.UNKNOWN
    }
}
