/*
 * Translates numeric WiFi connection failure codes into enum constants, each carrying a technical
 * description and a shorter message meant for users. Codes come in two blocks: 1 to 68 with gaps,
 * and 200 to 212. The companion functions resolve a raw code through fromCode and return a
 * fallback text naming the code when no constant matches. userFriendlyMessage overrides the text
 * for common failures and otherwise reuses description.
 */
package com.gizwits.smart.sdk.common

/**
 * WiFi 连接错误原因枚举
 */
enum class GizWiFiErrorReason(val code: Int) {
    // 连接错误码 (1-68)
    UNSPECIFIED(1),
    AUTH_EXPIRE(2),
    AUTH_LEAVE(3),
    DISASSOC_DUE_TO_INACTIVITY(4),
    ASSOC_TOOMANY(5),
    CLASS2_FRAME_FROM_NONAUTH_STA(6),
    CLASS3_FRAME_FROM_NONASSOC_STA(7),
    ASSOC_LEAVE(8),
    ASSOC_NOT_AUTHED(9),
    DISASSOC_PWRCAP_BAD(10),
    DISASSOC_SUPCHAN_BAD(11),
    BSS_TRANSITION_DISASSOC(12),
    IE_INVALID(13),
    MIC_FAILURE(14),
    FOUR_WAY_HANDSHAKE_TIMEOUT(15),
    GROUP_KEY_UPDATE_TIMEOUT(16),
    IE_IN_4WAY_DIFFERS(17),
    GROUP_CIPHER_INVALID(18),
    PAIRWISE_CIPHER_INVALID(19),
    AKMP_INVALID(20),
    UNSUPP_RSN_IE_VERSION(21),
    INVALID_RSN_IE_CAP(22),
    IEEE_8021X_AUTH_FAILED(23),
    CIPHER_SUITE_REJECTED(24),
    TDLS_PEER_UNREACHABLE(25),
    TDLS_UNSPECIFIED(26),
    SSP_REQUESTED_DISASSOC(27),
    NO_SSP_ROAMING_AGREEMENT(28),
    BAD_CIPHER_OR_AKM(29),
    NOT_AUTHORIZED_THIS_LOCATION(30),
    SERVICE_CHANGE_PRECLUDES_TS(31),
    UNSPECIFIED_QOS(32),
    NOT_ENOUGH_BANDWIDTH(33),
    MISSING_ACKS(34),
    EXCEEDED_TXOP(35),
    STA_LEAVING(36),
    END_BA(37),
    UNKNOWN_BA(38),
    TIMEOUT(39),
    /**
     * Numbering jumps from 39 to 46 here, so codes 40 to 45 have no constant and resolve to the
     * unknown-error fallback.
     */
    PEER_INITIATED(46),
    AP_INITIATED(47),
    INVALID_FT_ACTION_FRAME_COUNT(48),
    INVALID_PMKID(49),
    INVALID_MDE(50),
    INVALID_FTE(51),
    /**
     * Codes 52 to 66 likewise have no constant, and neither do 69 to 199.
     */
    TRANSMISSION_LINK_ESTABLISH_FAILED(67),
    ALTERNATIVE_CHANNEL_OCCUPIED(68),

    // 扩展错误码 (200-212)
    BEACON_TIMEOUT(200),
    NO_AP_FOUND(201),
    AUTH_FAIL(202),
    ASSOC_FAIL(203),
    HANDSHAKE_TIMEOUT(204),
    CONNECTION_FAIL(205),
    AP_TSF_RESET(206),
    ROAMING(207),
    ASSOC_COMEBACK_TIME_TOO_LONG(208),
    SA_QUERY_TIMEOUT(209),
    NO_AP_FOUND_WITH_COMPATIBLE_SECURITY(210),
    NO_AP_FOUND_IN_AUTHMODE_THRESHOLD(211),
    NO_AP_FOUND_IN_RSSI_THRESHOLD(212);

    /**
     * 获取错误描述
     */
    val description: String
        get() = when (this) {
            // This when has a branch for every constant and no else, so adding a constant without
            // a description here stops compilation.
            UNSPECIFIED -> "未指定原因"
            AUTH_EXPIRE -> "认证过期"
            AUTH_LEAVE -> "由于离开而取消认证"
            DISASSOC_DUE_TO_INACTIVITY -> "由于不活动而解除关联"
            ASSOC_TOOMANY -> "关联的站点太多"
            CLASS2_FRAME_FROM_NONAUTH_STA -> "从未认证的站点接收到数据帧"
            CLASS3_FRAME_FROM_NONASSOC_STA -> "从未关联的站点接收到数据帧"
            ASSOC_LEAVE -> "由于离开而解除关联"
            ASSOC_NOT_AUTHED -> "已关联但未认证"
            DISASSOC_PWRCAP_BAD -> "由于功率能力差而解除关联"
            DISASSOC_SUPCHAN_BAD -> "由于不支持的信道而解除关联"
            BSS_TRANSITION_DISASSOC -> "由于 BSS 转换而解除关联"
            IE_INVALID -> "无效的信息元素"
            MIC_FAILURE -> "MIC 失败"
            FOUR_WAY_HANDSHAKE_TIMEOUT -> "四次握手超时"
            GROUP_KEY_UPDATE_TIMEOUT -> "组密钥更新超时"
            IE_IN_4WAY_DIFFERS -> "四次握手中的信息元素不同"
            GROUP_CIPHER_INVALID -> "无效的组密码"
            PAIRWISE_CIPHER_INVALID -> "无效的成对密码"
            AKMP_INVALID -> "无效的密钥管理协议"
            UNSUPP_RSN_IE_VERSION -> "不支持的 RSN 版本"
            INVALID_RSN_IE_CAP -> "无效的 RSN 能力"
            IEEE_8021X_AUTH_FAILED -> "802.1X 认证失败"
            CIPHER_SUITE_REJECTED -> "密码套件被拒绝"
            TDLS_PEER_UNREACHABLE -> "TDLS 对等点不可达"
            TDLS_UNSPECIFIED -> "TDLS 未指定错误"
            SSP_REQUESTED_DISASSOC -> "服务器请求断开连接"
            NO_SSP_ROAMING_AGREEMENT -> "无漫游协议"
            BAD_CIPHER_OR_AKM -> "错误的密码或密钥管理"
            NOT_AUTHORIZED_THIS_LOCATION -> "在此位置未授权"
            SERVICE_CHANGE_PRECLUDES_TS -> "服务更改排除时间规范"
            UNSPECIFIED_QOS -> "未指定的 QoS 错误"
            NOT_ENOUGH_BANDWIDTH -> "带宽不足"
            MISSING_ACKS -> "缺少确认"
            EXCEEDED_TXOP -> "超过传输机会"
            STA_LEAVING -> "站点离开"
            END_BA -> "块确认结束"
            UNKNOWN_BA -> "未知块确认"
            TIMEOUT -> "超时"
            PEER_INITIATED -> "对等方断开连接"
            AP_INITIATED -> "路由器断开连接"
            INVALID_FT_ACTION_FRAME_COUNT -> "无效的快速转换动作帧计数"
            INVALID_PMKID -> "无效的 PMKID"
            INVALID_MDE -> "无效的移动域元素"
            INVALID_FTE -> "无效的快速转换元素"
            TRANSMISSION_LINK_ESTABLISH_FAILED -> "传输链接建立失败"
            ALTERNATIVE_CHANNEL_OCCUPIED -> "备用信道被占用"
            BEACON_TIMEOUT -> "信标超时"
            NO_AP_FOUND -> "未找到路由器"
            AUTH_FAIL -> "认证失败"
            ASSOC_FAIL -> "关联失败"
            HANDSHAKE_TIMEOUT -> "握手超时"
            CONNECTION_FAIL -> "连接失败"
            AP_TSF_RESET -> "路由器时间同步重置"
            ROAMING -> "正在漫游"
            ASSOC_COMEBACK_TIME_TOO_LONG -> "关联返回时间太长"
            SA_QUERY_TIMEOUT -> "安全关联查询超时"
            NO_AP_FOUND_WITH_COMPATIBLE_SECURITY -> "未找到具有兼容安全设置的路由器"
            NO_AP_FOUND_IN_AUTHMODE_THRESHOLD -> "未在认证模式中找到路由器"
            NO_AP_FOUND_IN_RSSI_THRESHOLD -> "路由器信号太弱"
        }

    /**
     * 获取用户友好的错误描述
     */
    val userFriendlyMessage: String
        get() = when (this) {
            // Only the constants named in this when get a distinct user text. Any other, e.g.
            // MIC_FAILURE (14), falls through to the else branch and returns its description, here
            // "MIC 失败".
            BEACON_TIMEOUT -> "WiFi 信号丢失"

            NO_AP_FOUND -> "未找到 WiFi 网络"

            NO_AP_FOUND_IN_RSSI_THRESHOLD -> "WiFi 信号太弱"

            // Codes from both blocks (2, 23 and 202) collapse into one wrong-password message.
            AUTH_EXPIRE, IEEE_8021X_AUTH_FAILED, AUTH_FAIL -> "WiFi 密码错误"

            FOUR_WAY_HANDSHAKE_TIMEOUT, HANDSHAKE_TIMEOUT -> "连接握手失败，请检查密码"

            CONNECTION_FAIL -> "连接失败，请重试"

            ASSOC_FAIL -> "无法关联到路由器"

            NO_AP_FOUND_WITH_COMPATIBLE_SECURITY -> "WiFi 加密方式不兼容"

            TIMEOUT -> "连接超时"

            else -> description
        }

    companion object {
        /**
         * 根据错误码获取错误原因
         */
        fun fromCode(code: Int): GizWiFiErrorReason? {
            // Linear scan over values(), which builds a fresh array on each call. firstOrNull
            // returns null for a code without a constant, e.g. 45 or 100, and would pick the
            // earlier declared constant if two constants shared a code.
            return values().firstOrNull { it.code == code }
        }

        /**
         * 根据错误码获取用户友好的错误描述
         */
        fun getUserFriendlyMessage(code: Int): String {
            // An unknown code yields the fallback with the code embedded, e.g. 45 gives
            // "未知错误（错误码：45）".
            return fromCode(code)?.userFriendlyMessage ?: "未知错误（错误码：$code）"
        }

        /**
         * 根据错误码获取错误描述
         */
        fun getDescription(code: Int): String {
            // Same fallback as getUserFriendlyMessage, but a known code returns the full technical
            // description instead of the shortened message.
            return fromCode(code)?.description ?: "未知错误（错误码：$code）"
        }
    }
}
