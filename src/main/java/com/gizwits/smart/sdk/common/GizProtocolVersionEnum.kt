/*
 * Maps each module protocol version to its eight-digit string code.
 */
package com.gizwits.smart.sdk.common

enum class GizProtocolVersionEnum constructor(val value: String) {
    V2("00000002"),
    V5("00000005");

    companion object {
        fun fromString(value: String): GizProtocolVersionEnum {
            // Unknown strings fall back to V5, whereas fromInt maps anything except 5 to V2.
            return GizProtocolVersionEnum.values().firstOrNull { it.value == value } ?: V5
        }

        fun fromInt(value: Int): GizProtocolVersionEnum {
            return if (value == 5) {
                V5
            } else {
                V2
            }
        }
    }
}
