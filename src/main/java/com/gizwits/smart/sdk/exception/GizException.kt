/*
 * Defines the SDK's base exception, which pairs a message with a numeric errorCode and an optional
 * cause, plus shared instances for common codes; being single objects, those carry the stack trace
 * of their creation, not of where they are thrown.
 */
package com.gizwits.smart.sdk.exception

/**
 * SDK异常基类：所有 Giz*Exception 的父类，带错误码
 */
open class GizException(errorMessage: String, val errorCode: Int, cause: Throwable? = null) :
    Exception(errorMessage, cause) {

    /**
     * Codes used outside the subclasses; GIZ_SITE_PRODUCTKEY_INVALID keeps GizOTAException's 10003.
     */
    companion object {

        /**
         * 参数无效
         */
        val GIZ_SDK_PARAM_INVALID = GizException("GIZ_SDK_PARAM_INVALID", 8006)

        /**
         * 设备未绑定
         */
        val GIZ_SDK_DEVICE_NOT_BOUND = GizException("GIZ_SDK_DEVICE_NOT_BOUND", 8028)

        /**
         * SDK 未注册（未调用 initSDK）
         */
        val SDK_NOT_REGISTERED = GizException("SDK_NOT_REGISTERED", 8300)

        /**
         * 设备不存在
         */
        val GIZ_OPENAPI_DEVICE_NOT_FOUND = GizException("GIZ_OPENAPI_DEVICE_NOT_FOUND", 9014)

        /**
         * productKey无效
         */
        val GIZ_SITE_PRODUCTKEY_INVALID = GizException("GIZ_SITE_PRODUCTKEY_INVALID", 10003)

        /**
         * Pins the Java serialization version.
         */
        private const val serialVersionUID: Long = -18820
    }
}
