/*
 * Wraps Open API failures and puts the code in front of the message: code 10003 with "invalid"
 * gives "10003 invalid".
 */
package com.gizwits.smart.sdk.exception

/**
 * Open API异常
 */
class GizOpenApiException(errorCode: Int, errorMessage: String, cause: Throwable? = null) :
    GizException("$errorCode $errorMessage", errorCode, cause) {

    private companion object {
        private const val serialVersionUID = -37L
    }
}
