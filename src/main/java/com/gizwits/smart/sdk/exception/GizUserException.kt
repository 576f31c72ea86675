/*
 * Supplies user-related error presets. Unlike the OTA and parse types, this class is final, so no
 * subclass can add cases.
 */
package com.gizwits.smart.sdk.exception

/**
 * User Exception
 */
class GizUserException(errorMessage: String, errorCode: Int, cause: Throwable? = null) :
    GizException(errorMessage, errorCode, cause) {

    companion object {

        /**
         * Other error
         */
        val GIZ_SDK_OTHERWISE = GizUserException("Unknown exception", 8100)

        /**
         * User not logged in
         */
        val GIZ_SDK_USER_NOT_LOGIN = GizUserException("User not logged in", 8012)

        private const val serialVersionUID: Long = -40
    }
}
