/*
 * Bridges device operations from a device SDK to React Native JavaScript. Each @ReactMethod takes
 * a JS options map and a callback, and RNGizParamsChecker turns them into a typed params object
 * and a GizDevice. The method returns quietly when either one is missing. Otherwise the work runs
 * in a coroutine on Dispatchers.IO, either inline or through a task function or action class that
 * receives the callback. WiFi provisioning and OTA upgrades also push progress to JS as named
 * device events through sendEvent. The only shared state is the provisioning job, which
 * provideWiFiCredentials replaces and stopProvideWiFiCredentials cancels.
 */
package com.gizwits.reactnativegizwitssdkv5

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.bluetooth.bleCapability
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.capacity.CapacityTypes
import com.gizwits.smart.sdk.lan.lanCapability
import com.gizwits.smart.sdk.mqtt.mqttCapability
import com.gizwits.smart.sdk.ota.OTAProgressData
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no device state of its own, so every call looks up its device again by passing its options
 * to the checker.
 */
class RNGizDeviceManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the coroutine of the current provisioning run, or null after a stop. A run that ends
     * by itself leaves its finished Job here, and calling cancel on a completed Job has no effect.
     */
    internal var provideWiFiCredentialsJob: Job? = null

    /**
     * JS code reaches this module through NativeModules under this exact string, so renaming it
     * breaks every JS caller.
     */
    override fun getName(): String {
        return "RNGizDeviceManagerModule"
    }

    /**
     * Keeps each value as a Gson JsonElement instead of unwrapping it. For example, {"Power":true}
     * becomes one pair ("Power", JsonPrimitive(true)), and an empty object gives an empty array.
     */
    fun jsonObjectToPairs(jsonObject: JsonObject): Array<Pair<String, Any>> {
        return jsonObject.entrySet().map { entry -> entry.key to entry.value }.toTypedArray()
    }

    /**
     * 发送DP指令
     * @param options 有以下字段：
     * @param options.did 设备ＩＤ
     * @param options.dpData 需要控制的dp指令，键值对一个或者多个，例如：{"Power":true} 或者 {"Power":true, "WorkMode":1 }
     * @param result 操作结果的回调
     */
    @ReactMethod
    fun sendDp(options: ReadableMap, result: Callback) {
        // The checker also receives the callback, so when it yields a null params or device, this
        // method stops without calling result and leaves any error reply to the checker.
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizSendDPParams::class.java
        )
        params ?: return
        device ?: return
        // The bridge call returns at once and the reply comes later through result. The scope is
        // new and is not tied to the module, so nothing here cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            // The action also gets the module, which gives it access to sendEvent.
            SendDpAction(params, this@RNGizDeviceManagerModule, device, result).invoke()
        }
    }

    /**
     * 主动从设备获取DP指令
     *
     * @param options 有以下字段：
     * @param options.did 设备ＩＤ
     * @param options.specialUpdate 是否刷新DP点
     * @param result 操作结果的回调，正常返回的结果如下：
    {
        "message":"获取DP指令成功",
        "data": {
            "WorkMode":"0x1", // WorkMode为十六进制编码内容，具体含义需要配合OBJ文件使用
            "PowMod": "0x1" // PowMod为十六进制编码内容，具体含义需要配合OBJ文件使用
        }
       }
     */
    @ReactMethod
    fun getDp(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizGetDPParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Both specialUpdate handling and the reply shape are left to getDpTask.
            getDpTask(params, device, result)
        }
    }


    /**
     * 主动从设备获取Info指令
     *
     * @param options 有以下字段：
     * @param options.did 设备ＩＤ
     * @param options.infoData 指定获取哪些Info点，若为空则获取全部Info点
     * @param result 回调，正常返回的结果如下，value 不存在时，代表其为自定义字符串：
    {
        "message":"获取Info成功",
        "value":"1970-01-01 08:00:00" // value 为实际值,根据用户类型展示,未获取时为空或null
        "data": {
            "ProgramName":"1", // ProgramName 为 Info 名, 字符串类型，结合Info点定义使用
        }
       }
     */
    @ReactMethod
    fun getDeviceInfo(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizGetDeviceInfoParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // An empty infoData list is passed on as-is; the doc says that means fetching all Info
            // points.
            getDeviceInfoTask(params, device, result)
        }
    }

    /**
     * 更新从服务器的Info指令
     *
     *
     * @param options 有以下字段：
     * @param options.alias  设备别名
     * @param options.remark  设备备注，不支持 JSON，需进行 BASE64 编码。
     * @param options.showNetwork  是否显示网络
     * @param options.showMac  是否显示 Mac
     * @param options.attr1  自定义属性 1
     * @param options.attr2  自定义属性 2
     * @param options.attr3  自定义属性 3
     * @param options.tags  标签
     * @param options.infoData 需要更新的dp指令，键值对一个或者多个，例如: {"dpName1": 123, "dpName2": 456}
     * @param result 操作结果的回调，正常的结果如下：
    {
        "message":"更新Info成功",
       }
     */
    @ReactMethod
    fun updateDeviceInfo(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            UpdateDeviceInfoParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // This task takes device before params, which is the reverse of the other task
            // functions here, so keep the order when editing.
            updateDeviceInfoTask(device, params, result)
        }
    }

    /**
     * 绑定设备
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param options.alias 设备别名，APP 客户端自定义
     * @param options.remark 设备备注，不支持 JSON，需进行 BASE64 编码
     * @param result 回调，正常的结果如下：
     * {"message":"绑定设备成功"}
     */
    @ReactMethod
    fun bind(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizBindParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The SDK's bind result goes straight to callbackWithResult, which builds the JS reply
            // from it.
            GizRNCallbackManager.callbackWithResult(result, device.bind(params.alias, params.remark))
        }
    }

    /**
     * 解除绑定设备
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param result 回调，正常的结果如下：
     * {"message":"解除绑定设备成功"}
     */
    @ReactMethod
    fun unBind(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizUnBindParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Only the device is needed; the params are fetched only so the checker can validate
            // the options.
            unBindTask(device, result)
        }
    }

    /**
     * 停止配网
     * @param options 有以下字段：
     * @param options.token 需要停止的 token
     */
    @ReactMethod
    fun stopProvideWiFiCredentials(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizStopProvideWiFiCredentialsParams::class.java
        )
        params ?: return
        device ?: return
        // The local provisioning coroutine is cancelled before the stop task starts, so a later
        // provideWiFiCredentials call starts from an empty field.
        provideWiFiCredentialsJob?.cancel()
        provideWiFiCredentialsJob = null
        CoroutineScope(Dispatchers.IO).launch {
            // The token from the params is handled inside the stop task.
            stopProvideWiFiCredentialsTask(params, device, result)
        }
    }

    /**
     * 将配网过程中的事件转发给 JS 端
     */
    fun wiFiCredentialsEventHandler(event: ProvideWiFiCredentialsEvent, device: GizDevice) {
        // The outer object pairs the event data with the device's JSON, so JS can tell which
        // device the event belongs to.
        val jsonObject = JSONObject()
        val dataJsonObject = JSONObject()
        // Each branch writes the subclass name as the "event" string, so JS listeners match on
        // these exact spellings.
        when (event) {
            is ProvideWiFiCredentialsEvent.GIZ_CONNECT_SUCCESS -> {
                dataJsonObject.put("event", "GIZ_CONNECT_SUCCESS")
            }

            is ProvideWiFiCredentialsEvent.GIZ_CONFIG_SEND_SUCCESS -> {
                dataJsonObject.put("event", "GIZ_CONFIG_SEND_SUCCESS")
            }

            is ProvideWiFiCredentialsEvent.GIZ_CONFIG_RECV_SUCCESS -> {
                dataJsonObject.put("event", "GIZ_CONFIG_RECV_SUCCESS")
            }

            is ProvideWiFiCredentialsEvent.GIZ_ROUTER_CONNECT_RESULT -> {
                dataJsonObject.put("event", "GIZ_ROUTER_CONNECT_RESULT")
                // Only this case adds code and message; the other cases send just the event name.
                dataJsonObject.put("code", event.code)
                dataJsonObject.put("message", event.message)
            }

            is ProvideWiFiCredentialsEvent.GIZ_CONFIG_SUCCESS -> {
                dataJsonObject.put("event", "GIZ_CONFIG_SUCCESS")
            }
        }
        // Example payload:
        // {"data":{"event":"GIZ_ROUTER_CONNECT_RESULT","code":0,"message":"..."},"device":{...}}.
        jsonObject.put("data", dataJsonObject)
        jsonObject.put("device", device.toJsonObject())
        sendEvent(
            EventName.GizProvideWiFiCredentialsEvent.value,
            GizRNCallbackManager.jsonObject2WriteableMap(jsonObject)
        )
    }

    /**
     * 开始配网，同一时间只保留一个配网任务，之前的任务会被取消
     */
    @ReactMethod
    fun provideWiFiCredentials(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizProvideWiFiCredentialsParams::class.java
        )
        params ?: return
        device ?: return
        // Cancelling the previous run first keeps at most one provisioning coroutine in the field,
        // because the new Job overwrites the old one in the next step.
        provideWiFiCredentialsJob?.cancel()
        // The Job is stored so that stopProvideWiFiCredentials, or the next provisioning call, can
        // cancel it.
        provideWiFiCredentialsJob = CoroutineScope(Dispatchers.IO).launch {
            // invoke runs with the launch coroutine as its receiver, so cancelling the stored Job
            // also cancels work started in that scope. The action gets this module so it can
            // forward events through wiFiCredentialsEventHandler.
            with(ProvideWiFiCredentialsAction(params, device, result, this@RNGizDeviceManagerModule)) {
                this@launch.invoke()
            }
        }
    }

    /**
     * 注册设备
     * @param options 有以下字段：
     * @param options.bssid 目标设备 mac
     * @param result 回调，正常的结果如下：
     * {"message":"获取设备信息成功", "data": {"did":"xxxxxxxxxxxxxxxxxxxx","product_key":"xxxxxxxxxxxxxxxxxxxxxxxxxxxx", "remake":"xxxx"}}
     */
    @ReactMethod
    fun register(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizRegisterDeviceParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The register params are validated but not passed on; the action works from the
            // device and the callback alone.
            RegisterDeviceAction(device, result).invoke()
        }
    }

    /**
     * 建立局域网、蓝牙、mqtt等通道
     * @param options 有以下字段：
     * @param options.did 设备id
     * @param options.type 1:BLE, 2:LAN, 3:MQTT
     * @param options.address 如果为 BLE，则为对应的 mac，否则为设备IP
     */
    @ReactMethod
    fun connect(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizConnectParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The channel type and address from the params choose between BLE, LAN and MQTT inside
            // connectTask.
            connectTask(params, device, result)
        }
    }

    /**
     * 断开 连接
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param options.type 1:BLE, 2:LAN, 3:MQTT
     *
     */
    @ReactMethod
    fun disConnect(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizDisConnectParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Like connect, the params type selects which channel is torn down.
            disConnectTask(params, device, result)
        }
    }

    /**
     * 获取OTA状态
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param options.type 1:BLE, 2:LAN, 3:MQTT
     *
     * @param result 返回处理结果，正常的结果如下：
     *{
        "message":"获取升级信息成功",
        "data": {
            "isForce":true,
            "firmwareType":0,
            "version":"14",
            "hasNewVersion":true,
            "fileSize":200000,
            "upgradeType":0,
            "upgradeDescription":"Mesh新版本测试"
        }
     *}
     */
    @ReactMethod
    fun checkUpdate(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizCheckUpdateParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The upgrade information shown in the doc above is built inside checkUpdateTask.
            checkUpdateTask(params, device, result)
        }
    }

    /**
     * Forwards one OTA progress update to JS under GizOTAProgressEvent, shaped like the
     * provisioning events: {"data":{"percentage":...,"event":...},"device":{...}}.
     */
    fun handleStartUpgradeProgress(event: OTAProgressData, device: GizDevice) {
        val jsonObject = JSONObject()
        val dataJsonObject = JSONObject()
        dataJsonObject.put("percentage", event.percentage)
        // Sends the event's value field instead of the enum object, so JS receives a plain value.
        dataJsonObject.put("event", event.event.value)
        jsonObject.put("data", dataJsonObject)
        jsonObject.put("device", device.toJsonObject())
        sendEvent(EventName.GizOTAProgressEvent.value, GizRNCallbackManager.jsonObject2WriteableMap(jsonObject))
    }

    /**
     * 开始升级
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param options.type 1:BLE, 2:LAN, 3:MQTT
     *
     * @param result 返回处理结果，正常的结果如下：
     *{
        "message":"开始升级成功",
     *}
     */
    @ReactMethod
    fun startUpgrade(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            GizCheckUpdateParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The module is passed along, which gives the task access to sendEvent and
            // handleStartUpgradeProgress.
            startUpgradeTask(params, device, result, this@RNGizDeviceManagerModule)
        }
    }

    /**
     * 停止升级
     * @param options 有以下字段：
     * @param options.did 设备ID
     * @param options.type 1:BLE, 2:LAN, 3:MQTT
     *
     * @param result 返回处理结果
     */
    @ReactMethod
    fun cancelUpgrade(options: ReadableMap, result: Callback) {
        val (params, device) = RNGizParamsChecker.checkDeviceAndParams(
            options,
            result,
            StopUpgradeParams::class.java
        )
        params ?: return
        device ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The when is used as an expression and has no else branch, so it compiles only
            // because BLE, LAN and MQTT cover every CapacityTypes value. Adding a type means
            // adding a branch here.
            val value = when (params.type) {
                CapacityTypes.BLE -> device.bleCapability.cancelUpgrade()
                CapacityTypes.LAN -> device.lanCapability.cancelUpgrade()
                CapacityTypes.MQTT -> device.mqttCapability.cancelUpgrade()
            }
            // The result from whichever capability ran is passed on as-is, so every channel gives
            // the same reply shape.
            GizRNCallbackManager.callbackWithResult(result, value)
        }
    }


    /**
     * Emits through RCTDeviceEventEmitter, which JS listens to by name. A null data is emitted
     * as-is.
     */
    fun sendEvent(name: String, data: WritableMap?) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                name,
                data
            )
    }

    /**
     * JS subscribes to these exact strings, so changing a value breaks existing listeners even if
     * the constant name stays the same.
     */
    enum class EventName(val value: String) {
        GizOTAProgressEvent("GizOTAProgressEvent"),
        GizProvideWiFiCredentialsEvent("GizProvideWiFiCredentialsEvent")
    }

}
