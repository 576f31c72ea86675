/*
 * Pairs an OTA stage with a percentage, under the Gson names percentage and event.
 */
package com.gizwits.smart.sdk.ota

import com.google.gson.annotations.SerializedName

data class OTAProgressData(
    @SerializedName("percentage") var percentage: Int,
    @SerializedName("event") var event: OTAEvent
)
