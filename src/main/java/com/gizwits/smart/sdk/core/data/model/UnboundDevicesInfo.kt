/*
 * Device ids whose unbinding failed, and those whose unbinding succeeded.
 */
package com.gizwits.smart.sdk.core.data.model

data class UnboundDevicesInfo(
    /** 解绑失败的Id集合 */
    val failedDeviceIds: List<String>,
    /** 解绑成功的Id集合 */
    val successfulDeviceIds: List<String>,
)
