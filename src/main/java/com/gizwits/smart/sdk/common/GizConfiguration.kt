/*
 * Holds the SDK settings read under their Gson field names: app credentials, the product list and
 * the API server. When no server is given, the init block fills one in from the default locale's
 * country. That country code is matched against GizCityData entries, and the entry's server tag
 * picks one of three fixed hosts. Product lookups scan the list in order and return the first
 * match, or null when none match.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * SDK 的相关配置
 */
class GizConfiguration constructor(
    /// API 鉴权需要的 appID
    @SerializedName("appID") val appID: String,
    /// API 鉴权需要的 appSecret
    @SerializedName("appSecret") val appSecret: String,
    /// 设备能力模型和 productKey
    @SerializedName("productInfos") val productInfos: List<ProductInfoStruct>,
    /// API 服务器地址
    @SerializedName("serverInfo") var serverInfo: ServerInfoStruct?
){
    init {
            serverInfo = serverInfo?:defaultServer
        GizLog.logger.d("GizSDK run in: ${serverInfo?.toString()}")

    }

    /// 以 ShotProductKey 作为唯一键
    fun getProductWithShotProductKey(shotProductKey: String): ProductInfoStruct? {
        // Only the first product with this key is returned, so any later duplicate in productInfos
        // is never reached.
        return productInfos.find { it.shotProductKey == shotProductKey }
    }

    /// 以 ProductKey 作为唯一键
    fun getProductWithProductKey(productKey: String): ProductInfoStruct? {
        return productInfos.find { it.productKey == productKey }
    }

    companion object{

        val defaultServer: ServerInfoStruct get() {
            val countryCode = getCountryCode()
            GizLog.logger.d("current country: %s", countryCode)
            // The match ignores case on both sides; when nothing matches, country is null and the
            // when below takes its else branch.
            val country = GizCityData.data.find { it.countryCode.lowercase() == countryCode?.lowercase() }
            GizLog.logger.d("use server: %s", country?.server)
            // For example, an entry whose server is "eu" yields euApi, while any other tag or no
            // matching entry falls back to usApi.
            return when(country?.server){
                "us" -> {
                    usApi
                }
                "eu" -> {
                    euApi
                }
                "cn" -> {
                    cnApi
                }
                else ->{
                    usApi
                }
            }
        }


        private fun getCountryCode(): String? {
            val locale = Locale.getDefault()

            return locale.country
        }


        private val usApi = ServerInfoStruct("usapi.gizwits.com")

        private val euApi = ServerInfoStruct("euapi.gizwits.com")

        private val cnApi = ServerInfoStruct("api.gizwits.com")

    }

}
