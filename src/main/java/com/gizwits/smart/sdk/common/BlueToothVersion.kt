/*
 * Names three Bluetooth versions and decodes them from the codes 0 to 2.
 */
package com.gizwits.smart.sdk.common

enum class BlueToothVersion {
    BLE4,
    BLE42,
    BLE50;

    companion object {
        /**
         * An unknown code such as 3 gives BLE42, not the first entry BLE4.
         */
        fun fromInt(value: Int): BlueToothVersion {
            return when (value) {
                0 -> BLE4
                1 -> BLE42
                2 -> BLE50
                else -> BLE42
            }
        }
    }
}
