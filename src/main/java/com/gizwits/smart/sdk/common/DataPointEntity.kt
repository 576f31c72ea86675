/*
 * One named group in a data point configuration, holding the attributes Gson reads from "attrs".
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

class DataPointEntity {
    @SerializedName("display_name")
    val displayName: String = ""

    @SerializedName("attrs")
    val attrs: Array<DataPointAttribute> = arrayOf()
}
