/*
 * Gson adapter that reads a data point's "data_type" string into DataPointType and collapses each
 * unsigned integer width to NUMBER.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DataPointTypeDeserializer : JsonDeserializer<DataPointType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DataPointType {
        try {
            // Non-primitive JSON makes asString throw, and the catch turns that into UNKNOWN.
            val jsonPrimitive = json.asString
            when (jsonPrimitive) {
                "uint8", "uint16", "uint32" -> return DataPointType.NUMBER
                "bool" -> return DataPointType.BOOLEAN
                "enum" -> return DataPointType.ENUM
                "binary" -> return DataPointType.BINARY
            }
        } catch (e: Exception) {
            return DataPointType.UNKNOWN
        }

        // Any other string, such as "uint64" or "Bool", falls through to UNKNOWN.
        return DataPointType.UNKNOWN
    }
}
