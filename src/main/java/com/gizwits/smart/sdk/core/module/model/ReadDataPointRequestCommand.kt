/*
 * Read request built on the data-point base, which assigns its serial number from the shared
 * counter.
 */
package com.gizwits.smart.sdk.core.module.model

internal class ReadDataPointRequestCommand(encodedDataPoint: String, serialNumberParam: Int)
    : DataPointRequestCommand(encodedDataPoint)
