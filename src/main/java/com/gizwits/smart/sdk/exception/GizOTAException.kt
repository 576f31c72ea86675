/*
 * Defines the firmware-upgrade errors as shared preset instances held in the companion object.
 * Each preset pairs a fixed name string with a numeric code, and both are passed straight to
 * GizException. The class stays open, so subclasses can add their own cases. Code 8100 also
 * appears in GizUserException.GIZ_SDK_OTHERWISE, so the code alone does not tell which exception
 * type was raised.
 */
package com.gizwits.smart.sdk.exception

/**
 * 固件升级异常
 */
open class GizOTAException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    /**
     * Each preset is built once, when the companion initializes, and every use shares that one
     * object.
     */
    companion object {

        /**
         * 固件下载失败
         */
        val GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED = GizOTAException("GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED", 8353)

        /**
         * 固件版本太低
         */
        val GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW = GizOTAException("GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW", 8356)

        /**
         * 升级固件版本检查失败
         */
        val GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED = GizOTAException("GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED", 8357)

        /**
         * 升级检测固件长度失败
         */
        val GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR = GizOTAException("GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR", 8361)

        /**
         * 升级检测固件crc32失败
         */
        val GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR = GizOTAException("GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR", 8362)

        /**
         * 固件已是最新版本
         */
        val GIZ_SDK_OTA_FIRMWARE_IS_LATEST = GizOTAException("GIZ_SDK_OTA_FIRMWARE_IS_LATEST", 8350)

        /**
         * SDK 已取消固件升级
         */
        val GIZ_SDK_OTA_CANCEL = GizOTAException("GIZ_SDK_OTA_CANCEL", 8363)

        /**
         * Other error
         */
        val GIZ_SDK_OTHERWISE = GizOTAException("other error", 8100)

        /**
         * 设备正在升级中
         */
        val GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE = GizOTAException("GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE", 8354)

        /**
         * 设备已取消固件升级
         */
        val GIZ_SDK_OTA_DEVICE_CANCEL = GizOTAException("GIZ_SDK_OTA_DEVICE_CANCEL", 8360)

        /**
         * productKey无效
         */
        val GIZ_SITE_PRODUCTKEY_INVALID = GizOTAException("GIZ_SITE_PRODUCTKEY_INVALID", 10003)


        /**
         * Because it is a private const in the companion, this compiles to a static field of the
         * outer class, which is where Java serialization reads the version id.
         */
        private const val serialVersionUID: Long = -18822
    }
}
