/*
 * Names the two authentication methods and maps integer codes to them.
 */
package com.gizwits.smart.sdk.common

enum class AuthenticationMethodEnum {
    ONE_PRODUCT_KEY,
    ONE_KEY;

    companion object {
        /**
         * Any code other than 0 or 1, such as 5, yields ONE_PRODUCT_KEY.
         */
        fun fromInt(value: Int): AuthenticationMethodEnum {
            return when (value) {
                0 -> ONE_PRODUCT_KEY
                1 -> ONE_KEY
                else -> ONE_PRODUCT_KEY
            }
        }
    }
}
