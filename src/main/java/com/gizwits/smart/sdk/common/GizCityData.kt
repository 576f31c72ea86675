package com.gizwits.smart.sdk.common

/**
 * 国家与服务器对照表：only the entries known for certain; any other country uses the US server.
 */
object GizCityData {
    val data: List<Country> = listOf(
        Country(countryName = "中国", phoneCode = "86", countryCode = "CN", server = "cn"),
    )
}
