/*
 * Describes one data point parsed by Gson: its id and names, value type, access status, enum
 * labels and numeric range and scaling.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointAttribute {
    /**
     * The setter is private, but Gson writes the field by reflection; the id stays 0 when the JSON
     * has no "id".
     */
    @SerializedName("id")
    var id: Int = 0
        private set

    @SerializedName("display_name")
    val displayName: String = ""

    @SerializedName("name")
    val name: String = ""

    @SerializedName("desc")
    val description: String = ""

    /**
     * Raw strings such as "uint8" become this enum through DataPointTypeDeserializer when that
     * adapter is registered with Gson.
     */
    @SerializedName("data_type")
    val dataType: DataPointType = DataPointType.UNKNOWN

    @SerializedName("type")
    val dataStatusType: DataPointStatusType = DataPointStatusType.UNKNOWN

    @SerializedName("enum")
    val enums: Array<String> = arrayOf()

    @SerializedName("uint_spec")
    val intSpecification: DataPointIntSpecification = DataPointIntSpecification()
}
