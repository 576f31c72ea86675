/*
 * Lazily creates one GizMqttBaseDeviceHandler per device and keeps it in the device's
 * DeviceAttribute.MqttCapacity slot. Creation uses double-checked locking, so reads after the
 * first need no lock. The public property hands the handler out as an MqttCapability, while the
 * internal mqttModule returns it after running a configuration block on it.
 */
package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.MqttCapability

/*
 *
 * MQTT device module and extended functions
 *
 */

val GizDevice.mqttCapability: MqttCapability
    get() {
        // Throws ClassCastException for any GizDevice that is not a GizDeviceImpl.
        val deviceImpl = this as GizDeviceImpl

        if (deviceImpl.get(DeviceAttribute.MqttCapacity) == null) {
            // The lock is the shared attribute key, so first-time creation for every device waits
            // on this one monitor.
            synchronized(
                DeviceAttribute.MqttCapacity
            ) {
                // The second check stops a thread that waited on the lock from replacing a handler
                // another thread has just stored.
                if (deviceImpl.get(
                        DeviceAttribute.MqttCapacity
                    ) == null
                ) {
                    deviceImpl.set(
                        DeviceAttribute.MqttCapacity,
                        GizMqttBaseDeviceHandler(deviceImpl)
                    )
                }
            }
        }

        return deviceImpl.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler
    }


internal fun GizDeviceImpl.mqttModule(
    block: GizMqttBaseDeviceHandler.() -> Unit = { },
): GizMqttBaseDeviceHandler {
    if (this.get(DeviceAttribute.MqttCapacity) == null) {
        synchronized(
            DeviceAttribute.MqttCapacity
        ) {
            if (this.get(DeviceAttribute.MqttCapacity) == null) {
                this.set(
                    DeviceAttribute.MqttCapacity,
                    GizMqttBaseDeviceHandler(this)
                )
            }
        }
    }

    val handler = this.get(DeviceAttribute.MqttCapacity) as GizMqttBaseDeviceHandler

    // The block runs on every call, not only on creation, and runs outside the lock.
    handler.block()

    return handler
}
