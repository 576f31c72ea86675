/*
 * Value kinds of a data point; all unsigned integer widths share NUMBER.
 */
package com.gizwits.smart.sdk.common

enum class DataPointType {
    NUMBER,
    BOOLEAN,
    ENUM,
    BINARY,
    UNKNOWN
}
