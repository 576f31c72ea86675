package com.gizwits.smart.sdk.core.data.model

/**
 * 用户登录状态
 * NotLoggedIn 未登录
 * LoggingIn 正在登录
 * Logged 已登录
 */
sealed interface UserState {
    object NotLoggedIn : UserState
    object LoggingIn : UserState
    /**
     * Only the logged-in state carries data; the other two are singletons.
     */
    data class Logged(val userInfo: UserInfo) : UserState
}
