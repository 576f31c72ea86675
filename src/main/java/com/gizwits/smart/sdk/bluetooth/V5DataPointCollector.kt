/*
 * Decodes each raw frame into a JSON object of data-point values and emits it. A new
 * DataPointParserV5 is built for every frame with the handler's current Bluetooth MTU. The
 * product's data-point configuration text from the associated device guides the parse.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.bluetooth.parserV5.DataPointParserV5
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

class V5DataPointCollector<T>(
    private val collector: FlowCollector<JsonObject>,
    private val handler: GizBleDeviceHandler
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val raw = value as ByteArray
        val parser = DataPointParserV5(handler.currentBluetoothMtu)
        // The !! throws if the device has no data-point configuration text, which ends the
        // collection.
        val productDataPoint = handler.associatedDevice[DeviceAttribute.DataPointConfigText]!!
        parser.parse(raw, productDataPoint)
        val jsonObject = parser.dataPoint
        collector.emit(jsonObject)
    }
}
