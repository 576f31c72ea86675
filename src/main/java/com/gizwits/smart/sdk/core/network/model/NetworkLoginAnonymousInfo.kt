/*
 * Holds a phone ID serialized under the JSON key phone_id.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal class NetworkLoginAnonymousInfo(
  @SerializedName("phone_id")
  val phoneID: String,
)
