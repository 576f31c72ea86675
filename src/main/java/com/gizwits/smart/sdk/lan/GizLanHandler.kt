/*
 * Exposes the LAN device list as a Flow, passing straight through to GizLanModuleFactory's stream.
 */
package com.gizwits.smart.sdk.lan

import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import kotlinx.coroutines.flow.Flow

fun GizSDKManager.subscribeLanDeviceList(): Flow<List<GizDevice>> {
    return GizLanModuleFactory.lanDeviceListStream()
}
