/*
 * Wraps a nullable update-check result that is read from the JSON "data" field.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkCheckUpdateResultInfoWapper(
  @SerializedName("data")
  val data: NetworkCheckUpdateResultInfo?,
)
