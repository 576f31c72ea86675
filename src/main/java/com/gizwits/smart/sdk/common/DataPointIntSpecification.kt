/*
 * Numeric range and scaling for a data point, read from the JSON keys min, max, ratio and
 * addition; ratio defaults to 1.0, the others to 0.0.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointIntSpecification {
    @SerializedName("addition")
    var addition: Double = 0.0
        private set

    @SerializedName("max")
    var maxCount: Double = 0.0
        private set

    @SerializedName("min")
    var minCount: Double = 0.0
        private set

    @SerializedName("ratio")
    val ratio: Double = 1.0
}
