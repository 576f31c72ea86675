/*
 * Decoded data-point result with a device type and optional normal data. The setters are private,
 * so callers can only read the values.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

internal class DecodedDataPoint {
    @SerializedName("deviceType")
    var deviceType = 0
        private set

    @SerializedName("normalData")
    var normalData: DecodedNormalData? = null
        private set

}
