/*
 * Gson model holding one string, read from the openAPIInfo key.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class ServerInfoStruct (@SerializedName("openAPIInfo")var openAPIInfo: String)
