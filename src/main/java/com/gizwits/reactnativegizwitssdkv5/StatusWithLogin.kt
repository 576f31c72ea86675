/*
 * Pairs a capacity status with a login flag, status first.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.core.capacity.CapacityStatus

internal fun statusWithLogin(status: CapacityStatus, isLogin: Boolean): Pair<CapacityStatus, Boolean> =
    status to isLogin
