/*
 * Bridges the Gizwits device SDK to React Native, exposing SDK calls as callback-based methods and
 * pushing device events to JavaScript through the device event emitter. Three SDK device sources
 * are joined into one merged device-list flow. When the bridge initializes, that flow is collected
 * twice: once to start a per-device task for each newly seen MAC, and once to report list changes.
 * Bind events are collected separately. Each collection and each bridge method runs in its own new
 * coroutine scope, mostly on the IO dispatcher.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.bluetooth.startBleScan
import com.gizwits.smart.sdk.bluetooth.stopBleScan
import com.gizwits.smart.sdk.bluetooth.subscribeBluetoothDeviceList
import com.gizwits.smart.sdk.common.GizConfiguration
import com.gizwits.smart.sdk.lan.subscribeLanDeviceList
import com.gizwits.smart.sdk.mqtt.queryBoundDevices
import com.gizwits.smart.sdk.mqtt.subscribeBindEvent
import com.gizwits.smart.sdk.mqtt.subscribeBoundDeviceList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import org.json.JSONArray

class RNGizSDKManagerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Set from the constructor argument in init, so the non-null assertions in sendEvent rely on
     * that.
     */
    private var mReactContext: ReactContext? = null
    /**
     * MACs from the last debounced list seen by the task-launching collector; it is replaced
     * wholesale, not accumulated.
     */
    private var subscribedMacs: List<String> = emptyList()

    /**
     * The value strings are the event names JavaScript listens for when sendEvent is called.
     */
    enum class EventName(val value: String) {
        DeviceDataListener("DeviceDataListener"),
        DeviceListListener("DeviceListListener"),
        DeviceStateListener("DeviceStateListener"),
        DeviceBindStateListener("DeviceBindStateListener"),
    }

    /**
     * Emits only after all three sources have emitted once. Lists are joined as bound, then BLE,
     * then LAN, and a device present in several sources appears once.
     */
    private val deviceListState: Flow<List<GizDevice>> = combineLatest(
        GizSDKManager.subscribeBoundDeviceList(),
        GizSDKManager.subscribeBluetoothDeviceList(),
        GizSDKManager.subscribeLanDeviceList()
    ) { boundDevices, bleDevices, lanDevices ->
        mergeDeviceLists(boundDevices, bleDevices, lanDevices)
    }

    init {
        mReactContext = reactContext
    }

    /**
     * Pairs the latest values of each source and runs transform with mapLatest, so a new
     * combination arriving while transform is suspended cancels that run and only the newest
     * result is emitted.
     */
    fun <T1, T2, T3, R> combineLatest(
        flow1: Flow<T1>,
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        transform: suspend (T1, T2, T3) -> R
    ): Flow<R> {
        return combine(flow1, flow2, flow3) { value1, value2, value3 ->
            Triple(value1, value2, value3)
        }.mapLatest { (value1, value2, value3) ->
            transform(value1, value2, value3)
        }
    }

    fun <T1, T2, R> combineLatest(
        flow1: Flow<T1>,
        flow2: Flow<T2>,
        transform: suspend (T1, T2) -> R
    ): Flow<R> {
        return combine(flow1, flow2) { value1, value2 ->
            Pair(value1, value2)
        }.mapLatest { (value1, value2) ->
            transform(value1, value2)
        }
    }

    override fun initialize() {
        super.initialize()
        // 监听绑定事件
        CoroutineScope(Dispatchers.IO).launch {
            GizSDKManager.subscribeBindEvent().collect(BindEventCollector(this@RNGizSDKManagerModule))
        }
        // 监听设备状态
        deviceListState.debounce(500).flatMapConcat { devices ->
            devices.map { device ->
                if (!subscribedMacs.contains(device.mac)) {
                    // Example: previous MACs [A, B], new list [B, C] launches a task only for C;
                    // if A reappears later, it gets a new task because A was dropped from
                    // subscribedMacs.
                    CoroutineScope(Dispatchers.IO).launch {
                        DeviceTaskLauncher(device, this@RNGizSDKManagerModule).launch(this)
                    }
                }
            }
            subscribedMacs = devices.map { it.mac }
            // Nothing is sent downstream; launchIn exists only to drive the side effects above.
            emptyFlow<Unit>()
        }.launchIn(CoroutineScope(Dispatchers.IO))
        // 监听设备列表变化
        CoroutineScope(Dispatchers.IO).launch {
            // collectLatest cancels an unfinished onDeviceListChanged call when a newer debounced
            // list arrives.
            deviceListState.debounce(500).collectLatest {
                onDeviceListChanged(it)
            }
        }
    }

    override fun getName(): String {
        return "RNGizSDKManagerModule"
    }

    suspend fun emitDeviceListChange() {
        // first() suspends until all three sources have emitted, then takes one merged list
        // without debouncing.
        val deviceList = deviceListState.first()
        val deviceArray = JSONArray()
        deviceList.forEach {
            deviceArray.put(it.toJsonObject())
        }
        sendEvent(EventName.DeviceListListener.value, GizRNCallbackManager.jsonArray2WriteableArray(deviceArray))
    }

    fun sendEvent(eventName: String, params: WritableArray) {
        mReactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    fun sendEvent(eventName: String, params: WritableMap) {
        mReactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * Only initialization runs on the Main dispatcher; if the params check returns null, nothing
     * is launched.
     */
    @ReactMethod
    fun initSDK(params: ReadableMap, callback: Callback) {
        RNGizParamsChecker.check(params, callback, GizConfiguration::class.java)?.run {
            CoroutineScope(Dispatchers.Main).launch {
                initSDKTask(this@run, callback)
            }
        }
    }

    @ReactMethod
    fun getProductDataPointConfig(params: ReadableMap, callback: Callback) {
        RNGizParamsChecker.check(params, callback, GizGetProductConfig::class.java)?.run {
            CoroutineScope(Dispatchers.IO).launch {
                getProductDataPointConfigTask(this@run, callback)
            }
        }
    }

    @ReactMethod
    fun getDevices(params: ReadableMap, callback: Callback) {
        CoroutineScope(Dispatchers.IO).launch {
            // Asks for a fresh bound-device query before reading the merged list, and then takes
            // exactly one list to answer the callback.
            GizSDKManager.queryBoundDevices()
            deviceListState
                .take(1)
                .collect(GetDevicesCollector(callback, this@RNGizSDKManagerModule))
        }
    }

    @ReactMethod
    fun startBleScan(params: ReadableMap, callback: Callback) {
        // Reports success as soon as scanning is requested; any devices found reach JavaScript
        // later through the merged device list.
        GizSDKManager.startBleScan()
        GizRNCallbackManager.callbackWithResult(callback, Result.success(0))
    }

    @ReactMethod
    fun stopBleScan(params: ReadableMap, callback: Callback) {
        GizSDKManager.stopBleScan()
        GizRNCallbackManager.callbackWithResult(callback, Result.success(0))
    }

    @ReactMethod
    fun cleanCache(params: ReadableMap, callback: Callback) {
        CoroutineScope(Dispatchers.IO).launch {
            GizSDKManager.cleanCache()
            GizRNCallbackManager.callbackWithResult(callback, Result.success(0))
        }
    }

    @ReactMethod
    fun feedback(params: ReadableMap, callback: Callback) {
        RNGizParamsChecker.check(params, callback, GizFeedback::class.java)?.run {
            CoroutineScope(Dispatchers.IO).launch {
                feedbackTask(this@run, callback)
            }
        }
    }

    companion object {
        internal var devices: List<GizDevice> = emptyList()
    }
}
