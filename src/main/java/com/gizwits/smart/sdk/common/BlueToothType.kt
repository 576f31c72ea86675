/*
 * Names four Bluetooth types and decodes them from the integer codes 8 to 11.
 */
package com.gizwits.smart.sdk.common

enum class BlueToothType {
    Mesh,
    Beacon,

    Voice,

    GATT;

    companion object {
        /**
         * Codes outside 8 to 11, including 0, fall back to GATT, the same result as 11.
         */
        fun fromInt(value: Int): BlueToothType {
            return when (value) {
                8 -> Mesh
                9 -> Beacon
                10 -> Voice
                11 -> GATT
                else -> GATT
            }
        }
    }
}
