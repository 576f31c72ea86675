/*
 * A predicate that accepts any non-null module profile and rejects null.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.common.GizBleModuleProfile

internal class ConnectAsyncProfileCheck : (GizBleModuleProfile?) -> Boolean {
    override fun invoke(profile: GizBleModuleProfile?): Boolean {
        return profile != null
    }
}
