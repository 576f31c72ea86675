package com.gizwits.smart.sdk.core.data.model

/**
 * Only userId and isAnonymous are required; every profile field may be null and must be checked.
 */
data class UserInfo(
    /** 用户id */
    val userId: String,
    /** 是否为游客 */
    val isAnonymous: Boolean,
    /** 用户名 */
    val userName: String?,
    /** 姓名 */
    val name: String?,
    /** 邮箱 */
    val email: String?,
    /** 手机号 */
    val phone: String?,
    /** 性别 */
    val gender: String?,
    /** 生日 */
    val birthday: String?,
    /** 地址 */
    val address: String?,
    /** 语言 */
    val language: String?,
    /** 简介 */
    val remark: String?,
)
