/*
 * Holds shared presets for failures while reading or parsing the product configuration, each with
 * a fixed name string and code. The class is open to subclassing.
 */
package com.gizwits.smart.sdk.exception

/**
 * 解析异常
 */
open class GizParseException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {

        /**
         * 解析产品配置表失败
         */
        val GIZ_SDK_JSON_PARSE_FAILED = GizParseException("GIZ_SDK_JSON_PARSE_FAILED", 8106)

        /**
         * 解析产品配置表失败
         */
        val GIZ_SDK_JSON_UNFORMAT_FAILED = GizParseException("GIZ_SDK_JSON_UNFORMAT_FAILED", 8107)

        /**
         * 读取产品配置表失败
         */
        val GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE = GizParseException("GIZ_SDK_UNFIND_PRODUCT_CONFIG_FILE", 8460)

        /**
         * This is a private const in the companion, so it compiles to the static version id that
         * Java serialization reads.
         */
        private const val serialVersionUID: Long = -30

    }
}
