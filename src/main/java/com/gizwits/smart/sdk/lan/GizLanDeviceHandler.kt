/*
 * Lazily creates one GizLanBaseDeviceHandler per device and keeps it in the LanCapacity attribute;
 * the public property and the internal builder share that slot, so whichever runs first creates
 * it.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.LanCapability

/**
 * Only GizDeviceImpl works here; any other GizDevice type throws ClassCastException.
 */
val GizDevice.lanCapability: LanCapability
    get() = (this as GizDeviceImpl).let { impl ->
        if (impl.get(DeviceAttribute.LanCapacity) == null) {
            // Locking the shared LanCapacity key serializes creation across all devices, and the
            // recheck stops a racing caller from replacing the first handler.
            synchronized(DeviceAttribute.LanCapacity) {
                if (impl.get(DeviceAttribute.LanCapacity) == null) {
                    impl[DeviceAttribute.LanCapacity] = GizLanBaseDeviceHandler(impl)
                }
            }
        }
        impl[DeviceAttribute.LanCapacity] as GizLanBaseDeviceHandler
    }

internal fun GizDeviceImpl.lanModule(block: GizLanBaseDeviceHandler.() -> Unit = {}): GizLanBaseDeviceHandler {
    if (get(DeviceAttribute.LanCapacity) == null) {
        synchronized(DeviceAttribute.LanCapacity) {
            if (get(DeviceAttribute.LanCapacity) == null) {
                set(DeviceAttribute.LanCapacity, GizLanBaseDeviceHandler(this))
            }
        }
    }
    return (get(DeviceAttribute.LanCapacity) as GizLanBaseDeviceHandler).apply(block)
}
