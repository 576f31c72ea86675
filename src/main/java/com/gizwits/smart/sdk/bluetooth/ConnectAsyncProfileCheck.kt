package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.common.GizBleModuleProfile

internal class ConnectAsyncProfileCheck {
    /**
     * True for any non-null profile; its contents are not checked.
     */
    fun invoke(profile: GizBleModuleProfile?): Boolean {
        return profile != null
    }
}
