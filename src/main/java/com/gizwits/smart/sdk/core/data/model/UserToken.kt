package com.gizwits.smart.sdk.core.data.model

import java.util.Date

/**
 * 用户令牌
 */
data class UserToken(
    val token: String,
    val userId: String,
    val expiredAt: Date?
)
