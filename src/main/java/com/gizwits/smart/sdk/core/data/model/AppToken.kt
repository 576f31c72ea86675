/*
 * Pairs an app token string with the Date it expires.
 */
package com.gizwits.smart.sdk.core.data.model

import java.util.Date

data class AppToken(
    val token: String,
    val expiredAt: Date,
)
