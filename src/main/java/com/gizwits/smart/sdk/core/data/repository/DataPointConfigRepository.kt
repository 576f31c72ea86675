/*
 * Serves a product's data point configuration text by product key, checking an in-memory map
 * first, then a JSON file in a per-domain folder under the app's files directory, then the
 * network. getDataPointConfig delegates to getCache, and network results pass through saveCache
 * into both the map and the file. The map and folder path live in the companion object, so every
 * instance shares them. Until initWithDomain runs, files go directly under productConfig.
 */
package com.gizwits.smart.sdk.core.data.repository

import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.log.GizLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DataPointConfigRepository(private val openApiDataSource: OpenApiDataSource = OpenApiDataSource.getInstance()) {

    companion object {

        private var parentPath = "productConfig"

        private var folderName = "productConfig"

        private var configCache: MutableMap<String, String> = ConcurrentHashMap()

        fun getInstance(): DataPointConfigRepository = DataPointConfigRepository()
    }

    fun initWithDomain(domain: String) {
        // The map is replaced because keys are bare product keys with no domain, so configs from
        // the previous domain would otherwise be served.
        configCache = ConcurrentHashMap()
        // For example, domain "cn" gives the folder productConfig/cn.
        folderName = "${parentPath}/${domain}"
    }

    /**
     * 获取数据点配置文件，优先使用本地缓存，缓存不存在时从网络获取
     *
     * @param productKey 产品的密钥，用于标识特定产品
     * @return 返回产品的数据点配置信息，若请求失败则为null
     */
    suspend fun getDataPointConfig(productKey: String): String? {
        return getCache(productKey)
    }

    /**
     * 保存文件
     */
    private fun saveCache(productKey: String, content: String) {
        GizLog.logger.d("保存数据点配置文件到本地%s", productKey)
        configCache[productKey] = content
        val fileName = "${productKey}.json"
        val storeDir = GizSDKManagerImpl.applicationContext.filesDir.resolve(folderName)
        // mkdirs creates any missing parent and domain folders. writeText overwrites an existing
        // file, which also resets lastModified for the seven-day check.
        storeDir.mkdirs()
        val file = File(storeDir, fileName)
        file.writeText(content)
    }

    private suspend fun getCache(productKey: String): String? {
        // 先尝试从内存缓存中获取
        configCache[productKey]?.let { return it }
        // 尝试从磁盘缓存中获取
        val fileName = "${productKey}.json"
        val storeDir = GizSDKManagerImpl.applicationContext.filesDir.resolve(folderName)
        val file = File(storeDir, fileName)
        if (file.exists()) {
            val cachedConfig = file.readText()
            // 检查最后修改时间是否超过 7 天
            val sevenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
            // A stale file is still returned at once. The background refetch only updates the map
            // and file, so callers see the new config on a later call.
            if (file.lastModified() < sevenDaysAgo) {
                GizLog.logger.d("配置文件过期")
                // 如果超过 7 天，启动异步协程获取新的 config
                GlobalScope.launch(Dispatchers.IO) {
                    GizLog.logger.d("异步获取新的配置文件")
                    getConfigWithNetwork(productKey)
                }
            }
            configCache[productKey] = cachedConfig
            return cachedConfig
        } else {
            GizLog.logger.d("文件不存在，去云端获取")
        }
        return getConfigWithNetwork(productKey)
    }

    private suspend fun getConfigWithNetwork(productKey: String): String? {
        // On failure nothing is cached, so the next lookup for this key tries the network again.
        openApiDataSource.fetchDataPointConfig(productKey).onSuccess { result ->
            saveCache(productKey, result)
            return result
        }.onFailure { error ->
            GizLog.logger.d("getDataPointConfig error: %s", error.toString())
            return null
        }
        return null
    }

    fun cleanCache() {
        // Deletes the files of every domain and the configs held in memory.
        GizSDKManagerImpl.applicationContext.filesDir.resolve(parentPath).deleteRecursively()
        configCache.clear()
    }
}
