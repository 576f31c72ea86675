/*
 * Resolves the BLE key for a product and device MAC, and keeps fetched keys in private shared
 * preferences keyed by product key plus MAC. get first requires the product to be in the SDK
 * configuration, then checks the cache. On a miss it either derives the key locally or requests it
 * from the open API and stores the result. Locally derived keys are never written to the cache, so
 * they are recomputed on each call.
 */
package com.gizwits.smart.sdk.bluetooth

import android.content.Context

import androidx.core.content.edit

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.common.AuthenticationMethodEnum
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.extend.sha256
import com.gizwits.smart.sdk.log.GizLog

import java.util.Locale

object GizTripletCache {

    private val openApiDataSource: OpenApiDataSource =
        OpenApiDataSource.getInstance()

    private val preferencesName = "GizTripletCacheKey"

    /**
     * Drops the entry written by setCache, so the next get falls back to derivation or the
     * network.
     */
    internal fun removeCache(productKey: String, mac: String) {
        GizSDKManagerImpl.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
            .remove(productKey + mac.lowercase())
            .apply()
    }

    private fun setCache(productKey: String, mac: String, bleKey: String) {
        val sp = GizSDKManagerImpl.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        sp.edit {
            putString(productKey + mac, bleKey)
        }
    }

    private fun getCache(productKey: String, mac: String): String? {
        val sp = GizSDKManagerImpl.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        return sp.getString(productKey + mac, null)
    }

    suspend fun get(
        productKey: String,
        mac: String,
        type: AuthenticationMethodEnum
    ): String? {
        val product =
            GizSDKManager.configuration.getProductWithProductKey(productKey)
                ?: return null
        val macLowerCase =
            mac.lowercase(Locale.getDefault())
        // setCache is only ever called with the lowercased MAC, so lookups must use that same form
        // to find the entry.
        val bleKey = getCache(productKey, macLowerCase)
        if (bleKey != null) {
            return bleKey
        }
        GizLog.logger.i("authenticationMethod $type")
        if (type == AuthenticationMethodEnum.ONE_PRODUCT_KEY) {
            // The key is derived locally from the short product key, mac and product secret.
            val shortProductKey = product.shotProductKey
            val productSecret =
                product.productSecret.lowercase(Locale.getDefault())
            // Joins the three parts with '+' and keeps the first 32 characters of the sha256
            // result.
            return "$shortProductKey+$macLowerCase+$productSecret".sha256().substring(0, 32)
        } else {
            val result = openApiDataSource.getBleKey(macLowerCase, productKey).getOrNull()
            if (result == null) {
                GizLog.logger.e("ble key is null, get ble key error")
            }
            result?.let {
                setCache(productKey, macLowerCase, result.secretKey)
            }
            return result?.secretKey
        }
    }
}
