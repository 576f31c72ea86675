/*
 * Tells the module to emit a device list change for each non-null BLE module profile that is
 * collected.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.common.GizBleModuleProfile

import kotlinx.coroutines.flow.FlowCollector

internal class BleModuleProfileCollector(private val module: RNGizSDKManagerModule):
        FlowCollector<GizBleModuleProfile?> {
        override suspend fun emit(value: GizBleModuleProfile?) {
            // A null profile sends nothing.
            if(null != value){
                module.emitDeviceListChange()
            }
        }

    }
