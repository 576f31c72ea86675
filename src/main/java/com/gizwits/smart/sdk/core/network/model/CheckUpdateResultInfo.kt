/*
 * Maps the network update wrapper to CheckUpdateResultInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.gizwits.smart.sdk.core.data.model.CheckUpdateResultInfo

fun NetworkCheckUpdateResultInfoWapper.asCheckUpdateResultInfo(): CheckUpdateResultInfo {
    // When data is null, the strings become empty, coerce becomes false, and the firmware list,
    // push record id and notice type stay null.
    return CheckUpdateResultInfo(
        downloadUrl = data?.downloadUrl ?: "",
        softVersion = data?.softVersion ?: "",
        "",
        coerce = data?.coerce ?: false,
        otaFirmwareInfos = data?.otaFirmwareInfos,
        pushRecordId = data?.pushRecordId,
        pushNoticeType = data?.pushNoticeType
    )
}
