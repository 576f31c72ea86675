/*
 * Access status of a data point; UNKNOWN covers unrecognised JSON values.
 */
package com.gizwits.smart.sdk.common

enum class DataPointStatusType {
    FAULT,
    ALERT,
    READONLY,
    WRITABLE,
    UNKNOWN
}
