/*
 * Keeps one device's attributes in a lock-guarded map and mirrors each one into its own StateFlow,
 * so every write both stores the value and pushes it to subscribers. Construction seeds the
 * identity attributes, then starts a background load of the product's data point config on a
 * SupervisorJob child of the parent job; that load fills in the config text, the parsed config and
 * the product name. Bind, unbind and info updates go through GizUserManagerImpl and change local
 * attributes only when the call succeeds. deregister cancels the config load and then runs the
 * callbacks collected by onDeregister, and toJsonObject takes a snapshot of the attributes and the
 * three link capabilities.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DataPointConfig
import com.gizwits.smart.sdk.common.DataPointStatusType
import com.gizwits.smart.sdk.common.DataPointStatusTypeDeserializer
import com.gizwits.smart.sdk.common.DataPointType
import com.gizwits.smart.sdk.common.DataPointTypeDeserializer
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.data.repository.DataPointConfigRepository
import com.gizwits.smart.sdk.core.network.OpenApiDataSource
import com.gizwits.smart.sdk.exception.GizException
import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

/**
 * Giz 设备管理类，设备状态以及事件订阅，设备能力
 */
internal class GizDeviceImpl(
    parentJob: Job,
    override val id: String,
    override val productKey: String,
    override val mac: String
) : GizDevice {

    companion object {
        /**
         * Shared by every instance; registers the custom deserializers that the config load needs
         * to turn the config text into a DataPointConfig.
         */
        private val jsonParser = GsonBuilder()
            .registerTypeAdapter(DataPointType::class.java, DataPointTypeDeserializer())
            .registerTypeAdapter(DataPointStatusType::class.java, DataPointStatusTypeDeserializer())
            .disableHtmlEscaping().setLenient().create()
    }

    private val dataPointConfigRepository = DataPointConfigRepository.getInstance()
    private var loadingDataPointConfigJob: Job? = null
    /**
     * Because this is a child of parentJob, cancelling the parent cancels this device's
     * coroutines. As a SupervisorJob, one failed child does not cancel the others.
     */
    override val deviceJob: Job = SupervisorJob(parentJob)
    private val openApiDataSource = OpenApiDataSource.getInstance()
    /**
     * The scope has no dispatcher of its own, so the config load picks Dispatchers.IO explicitly;
     * subscribeBoundState also shares its flow in this scope.
     */
    private val deviceScope = CoroutineScope(deviceJob)
    private val attributes = mutableMapOf<DeviceAttribute<*>, Any?>()
    /**
     * Holds one flow per key, created lazily by getAttributeStream; a key's flow stays null until
     * the first set for that key.
     */
    private val attributeStreamMap = ConcurrentHashMap<DeviceAttribute<*>, MutableStateFlow<Any?>>()
    /**
     * Guarded by synchronizing on the set itself; adding the same lambda instance twice stores it
     * once.
     */
    private val onDeregisterListeners = mutableSetOf<() -> Unit>()

    /**
     * Property initializers above run first, so set can use both maps. ProductKey must be set
     * before the load starts, because the load reads it with !!.
     */
    init {
        set(DeviceAttribute.ProductKey, productKey)
        set(DeviceAttribute.Mac, mac)
        set(DeviceAttribute.Id, id)
        asyncLoadingDataPointConfig()
    }

    override fun subscribeProductName(): StateFlow<String?> {
        return monitor(attributeKey = DeviceAttribute.ProductName)
    }

    override fun subscribeDeviceId(): StateFlow<String?> {
        return monitor(attributeKey = DeviceAttribute.DeviceId)
    }

    override fun subscribeDevicePasscode(): StateFlow<String?> {
        return monitor(DeviceAttribute.DevicePasscode)
    }

    /**
     * Turns "never set" (null) into false. Each call builds a new StateFlow that starts at false
     * and stays collected for 5 s after its last subscriber leaves.
     */
    override fun subscribeBoundState(): StateFlow<Boolean> {
        return monitor(DeviceAttribute.IsBind)
            .map {
                it ?: false
            }
            .stateIn(deviceScope, SharingStarted.WhileSubscribed(5000), false)
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> set(attributeKey: DeviceAttribute<T>, attributeValue: T) {
        // The map is written first, then the stream, both under the instance lock, so get and the
        // stream agree once set returns. T : Any keeps null out, so a null stream value always
        // means "never set".
        attributes[attributeKey] = attributeValue
        getAttributeStream(attributeKey).value = attributeValue
    }

    /**
     * Returns a read-only view; a subscriber that arrives before any set sees null, then every
     * later value.
     */
    fun <T : Any> monitor(attributeKey: DeviceAttribute<T>): StateFlow<T?> {
        return getAttributeStream(attributeKey).asStateFlow()
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    operator fun <T : Any?> get(attributeKey: DeviceAttribute<T>): T? {
        // Unchecked cast; returns null for a key that was never set.
        return attributes[attributeKey] as T
    }

    /**
     * 解绑设备，如果设备已经解绑，则返回失败
     */
    override suspend fun unBind(): Result<Unit> {
        // A device counts as bound here only when DeviceId has been set; IsBind is flipped to
        // false only after the server call succeeds.
        val boundDid = get(DeviceAttribute.DeviceId)
        if (boundDid == null) {
            return Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
        }
        val unbindDeviceResult = GizUserManagerImpl.unbindDevice(boundDid)
        if (unbindDeviceResult.isSuccess) {
            set(DeviceAttribute.IsBind, false)
        }
        return unbindDeviceResult
    }

    override suspend fun bind(devAlias: String, remark: String): Result<Unit> {
        // Binding uses mac and productKey rather than DeviceId, and on success updates only
        // IsBind, not DeviceId.
        val bindDeviceResult =
            GizUserManagerImpl.bindDevice(mac, productKey, devAlias, remark)
        if (bindDeviceResult.isSuccess) {
            set(DeviceAttribute.IsBind, true)
        }
        return bindDeviceResult
    }

    override suspend fun updateDeviceInfo(devAlias: String?, remark: String?): Result<Unit> {
        val boundDid = get(DeviceAttribute.DeviceId)
        if (boundDid == null) {
            return Result.failure(GizException.GIZ_SDK_DEVICE_NOT_BOUND)
        }

        val updateDeviceInfoResult =
            GizUserManagerImpl.updateDeviceInfo(boundDid, devAlias, remark)
        if (updateDeviceInfoResult.isSuccess) {
            // A null argument means "leave unchanged", so only the non-null fields are written
            // locally after success.
            if (null != devAlias) {
                set(DeviceAttribute.Name, devAlias)
            }
            if (null != remark) {
                set(DeviceAttribute.Remark, remark)
            }
        }

        return updateDeviceInfoResult
    }

    override suspend fun register(): Result<Unit> {
        // Delegates straight to the data source and changes no local attribute.
        return openApiDataSource.registerDevice(mac, productKey, false, null, null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> getAttributeStream(attributeKey: DeviceAttribute<T>): MutableStateFlow<T?> {
        // Double-checked creation: the first check skips the lock on the common path, and the
        // second check, under a lock on the key, ensures only one flow is stored for that key.
        if (attributeStreamMap[attributeKey] == null) {
            synchronized(attributeKey) {
                if (attributeStreamMap[attributeKey] == null) {
                    attributeStreamMap[attributeKey] = MutableStateFlow(null)
                }
            }
        }
        return attributeStreamMap[attributeKey] as MutableStateFlow<T?>
    }

    fun subscribeDataPointConfigText(): StateFlow<String?> {
        return monitor(DeviceAttribute.DataPointConfigText)
    }

    override fun subscribeDataPointConfig(): StateFlow<DataPointConfig?> {
        return monitor(DeviceAttribute.DataPointConfig)
    }

    private fun asyncLoadingDataPointConfig() {
        loadingDataPointConfigJob = deviceScope.launch(context = Dispatchers.IO) {
            // Safe to assert because init sets ProductKey before launching this coroutine.
            val productKey = get(DeviceAttribute.ProductKey)!!
            val dataPointConfigText =
                dataPointConfigRepository.getDataPointConfig(productKey)
            // When the repository returns null, nothing is set and the three config-related
            // streams stay null.
            if (dataPointConfigText != null) {
                set(DeviceAttribute.DataPointConfigText, dataPointConfigText)
                // The raw text is published before parsing, so text subscribers receive it even if
                // parsing throws.
                val dataPointConfig: DataPointConfig =
                    jsonParser.fromJson(dataPointConfigText, DataPointConfig::class.java)
                set(DeviceAttribute.DataPointConfig, dataPointConfig)

                // ProductName is updated only for a non-empty name; any error while reading it is
                // swallowed so it cannot fail the load.
                try {
                    val productName = dataPointConfig.name
                    if (productName != null && productName.isNotEmpty()) {
                        set(DeviceAttribute.ProductName, productName)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    private fun stopAsyncLoadingDataPointConfig() {
        // Cancels only the config load; deviceJob and any other work in deviceScope keep running.
        loadingDataPointConfigJob?.cancel()
    }

    internal fun onDeregister(block: () -> Unit) {
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.add(block)
        }
    }

    internal fun deregister() {
        // The load is stopped first, then each listener runs on the caller's thread while the set
        // is locked. The set is not cleared, so calling deregister again runs the listeners again.
        stopAsyncLoadingDataPointConfig()
        synchronized(onDeregisterListeners) {
            onDeregisterListeners.forEach { listeners ->
                listeners()
            }
        }
    }

    override fun toJsonObject(): JSONObject {
        // A fresh Gson, used only to serialize the module profiles with
        // SerializedNameExclusionStrategy.
        val gson = GsonBuilder().setExclusionStrategies(SerializedNameExclusionStrategy())
            .create()
        val json = JSONObject()
        json.put("id", id)
        json.put("mac", mac)
        // JSONObject.put with a null value removes the key, so name, remark, did and isBind are
        // left out when they were never set.
        json.put("name", get(DeviceAttribute.Name))
        json.put("remark", get(DeviceAttribute.Remark))
        json.put("productKey", productKey)
        // Reads the DeviceId stream, which holds the same value as get because set writes both.
        json.put("did", subscribeDeviceId().value)
        json.put("isBind", get(DeviceAttribute.IsBind))

        // Makes sure "name" is always present, as an empty string when Name was never set.
        if (!json.has("name")) json.put("name", "")

        // Default entry for each link: inactive, netStatus 0, not logged in, empty profile. The
        // blocks below overwrite these only when that capability attribute is set.
        val bleJson = JSONObject(
            """
            {"name": "BLE", "isActive": false, "netStatus": 0, "isLogin": false, "profile": {}}
        """.trimIndent()
        )
        val lanJson = JSONObject(
            """
            {"name": "LAN", "isActive": false, "netStatus": 0, "isLogin": false, "profile": {}}
        """.trimIndent()
        )
        val mqttJson = JSONObject(
            """
            {"name": "MQTT", "isActive": false, "netStatus": 0, "isLogin": false, "profile": {}}
        """.trimIndent()
        )

        // For example, if only LanCapacity is set, lanCapability gets isActive true and its
        // status, while the BLE and MQTT entries keep the defaults.
        val bleCapability = get(DeviceAttribute.BleCapacity)
        if (bleCapability != null) {
            bleJson.put("isActive", true)
            bleJson.put("netStatus", bleCapability.status.toInt())
            bleJson.put("isLogin", bleCapability.isLogin)
            bleCapability.moduleProfile?.let {
                bleJson.put(
                    "profile", JSONObject(gson.toJson(it))
                )
            }
        }

        val lanCapability = get(DeviceAttribute.LanCapacity)
        if (lanCapability != null) {
            lanJson.put("isActive", true)
            lanJson.put("netStatus", lanCapability.status.toInt())
            lanJson.put("isLogin", lanCapability.isLogin)
            lanCapability.moduleProfile?.let {
                lanJson.put(
                    "profile", JSONObject(gson.toJson(it))
                )
            }
        }

        val mqttCapability = get(DeviceAttribute.MqttCapacity)
        if (mqttCapability != null) {
            mqttJson.put("isActive", true)
            mqttJson.put("netStatus", mqttCapability.status.toInt())
            mqttJson.put("isLogin", mqttCapability.isLogin)
            mqttCapability.moduleProfile?.let {
                mqttJson.put(
                    "profile",
                    JSONObject(gson.toJson(it))
                )
            }
        }

        // All three capability keys are always present, whether or not the matching capability is
        // set.
        json.put("bleCapability", bleJson)
        json.put("lanCapability", lanJson)
        json.put("mqttCapability", mqttJson)
        return json
    }

}
