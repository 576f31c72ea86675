/*
 * Lazily attaches one GizBleDeviceHandler to a GizDeviceImpl under the BleCapacity attribute, so
 * the public bleCapability property and the internal bleModule builder both return the same
 * handler for a device.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.BleCapability

// Creates the BLE handler for the device once, guarded by a lock on the attribute key.
val GizDevice.bleCapability: BleCapability
    get() {
        // Throws ClassCastException when the receiver is a GizDevice that is not a GizDeviceImpl.
        val impl = this as GizDeviceImpl
        if (impl[DeviceAttribute.BleCapacity] == null) {
            synchronized(DeviceAttribute.BleCapacity) {
                // The value is checked again inside the lock, so two threads that both saw null
                // before locking cannot each create a handler.
                if (impl[DeviceAttribute.BleCapacity] == null) {
                    impl.set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(impl))
                }
            }
        }
        return impl[DeviceAttribute.BleCapacity] as GizBleDeviceHandler
    }

internal fun GizDeviceImpl.bleModule(block: GizBleDeviceHandler.() -> Unit = {}): GizBleDeviceHandler {
    if (this[DeviceAttribute.BleCapacity] == null) {
        synchronized(DeviceAttribute.BleCapacity) {
            if (this[DeviceAttribute.BleCapacity] == null) {
                this.set(DeviceAttribute.BleCapacity, GizBleDeviceHandler(this))
            }
        }
    }
    return (this[DeviceAttribute.BleCapacity] as GizBleDeviceHandler).also {
        block(it)
    }
}
