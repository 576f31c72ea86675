/*
 * Write request for encoded data points; its serial number comes from the shared counter.
 */
package com.gizwits.smart.sdk.core.module.model

internal class WriteDataPointRequestCommand(encodedDataPoint: String) : DataPointRequestCommand(encodedDataPoint){
}
