/*
 * Tests the SDK, user and device manager modules through JsHost against what TestSdk runs: a
 * cloud, an MQTT broker and, per test, LAN, MQTT or BLE devices. setUp starts TestSdk without
 * initializing the SDK, so initSdk can do it through the bridge, links the cloud to the broker and
 * builds a JsHost; tearDown closes each device in closeables, stops TestSdk and drains the main
 * looper. The helpers build on one another: login initializes the SDK and signs in a new account,
 * boundMqttDevice binds a new device and waits for its JS id, and boundBleModuleConnected takes a
 * BLE module through a scan to a connection. Results are checked through ok and errorCode, the
 * recorded events, and the state of the cloud and devices.
 */
package com.gizwits.reactnativegizwitssdkv5

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.bluetooth.GizSDKBluetoothInitializer
import com.gizwits.smart.sdk.bluetooth.stopBleScan
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.mqtt.GizMqttBaseDeviceHandler
import com.gizwits.smart.sdk.mqtt.mqttCapability
import com.gizwits.smart.sdk.mqtt.refreshBoundDeviceList
import com.gizwits.smart.sdk.mqtt.subscribeBoundDeviceList
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ble.BleModuleGatt
import standin.ble.BleModuleStandIn
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import standin.lan.LanDeviceStandIn
import standin.mqtt.MqttDeviceStandIn
import java.util.UUID

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class RNGizModulesTest {
    /**
     * A getter, so each use reads TestSdk.cloud at that moment.
     */
    private val cloud get() = TestSdk.cloud
    private lateinit var js: JsHost
    /**
     * Everything a test opens is added here and closed in tearDown, in the order it was added.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    private val sdk = "RNGizSDKManagerModule"
    private val users = "RNGizUserManagerModule"
    private val devices = "RNGizDeviceManagerModule"

    @Before
    fun setUp() {
        // The SDK stays uninitialized here, so each test initializes it through the bridge, or
        // deliberately does not.
        TestSdk.start(initSdk = false)
        cloud.connectBroker(TestSdk.broker.port)
        js = JsHost()
    }

    @After
    fun tearDown() {
        closeables.forEach { it.close() }
        TestSdk.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Initializes through the bridge with the app id and secret, one product, and the cloud's open
     * API info; returns the envelope's data, which initSdkAnswersZeroAndRegisters expects to be
     * 0.0.
     */
    private fun initSdk() = JsHost.ok(js.call(sdk, "initSDK", """{"appID":"${TestSdk.APP_ID}","appSecret":"${TestSdk.APP_SECRET}",
        "productInfos":[{"productKey":"${TestSdk.PRODUCT_KEY}","productSecret":"${TestSdk.PRODUCT_SECRET}"}],
        "serverInfo":{"openAPIInfo":"${cloud.openApiInfo}"}}"""))

    private fun login(): String {
        // Registering and logging in need an initialized SDK, so that comes first.
        initSdk()
        val name = "js" + UUID.randomUUID().toString().take(8)
        JsHost.ok(js.call(users, "registerWithAccount", """{"username":"$name","password":"pw"}"""))
        assertEquals(null, JsHost.ok(js.call(users, "loginWithAccount", """{"username":"$name","password":"pw"}""")))
        // The cloud's id for the new account; the `!!` fails if the cloud has no such user.
        return cloud.userId(name)!!
    }

    /** A device bound to the user, on MQTT, with its JSON id once listed. */
    private fun boundMqttDevice(uid: String): Pair<CloudStandIn.Device, String> {
        // The mac is the first 12 hex digits of a random UUID, uppercased, so each call binds a
        // new device.
        val record = cloud.device(TestSdk.PRODUCT_KEY, UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
        // Bound with alias "pump" and an empty remark.
        cloud.bind(uid, record.did, "pump", "")
        // The device starts with level 12, which deviceCallsReachTheMqttDevice reads back through
        // getDp.
        closeables.add(MqttDeviceStandIn(TestSdk.broker.port, record.did, DataPoints(TestSdk.dataPointConfig, JsonObject().apply {
            addProperty("level", 12)
        })))
        GizSDKManager.refreshBoundDeviceList()
        var id = ""
        // Polls getDevices until an entry has this did; id stays empty until then.
        js.waitFor {
            val list = JsHost.ok(js.call(sdk, "getDevices")) as List<Map<String, Any?>>
            id = list.firstOrNull { it["did"] == record.did }?.get("id") as String? ?: ""
            id.isNotEmpty()
        }
        return record to id
    }

    /** Waits for a DeviceDataListener event over [type] that carries [level]. */
    private fun waitForReportedLevel(type: String, level: Double) = js.waitFor {
        // Matches an event whose type is the transport and whose nested data.data.level equals
        // level, a Double as numbers from the bridge always are.
        js.events.any { (name, event) ->
            name == "DeviceDataListener" && (event as Map<String, Any?>)["type"] == type &&
                ((event["data"] as Map<String, Any?>)["data"] as Map<String, Any?>)["level"] == level
        }
    }

    @Test
    fun initSdkAnswersZeroAndRegisters() {
        // Initialization answers 0.0 and leaves the SDK registered.
        assertEquals(0.0, initSdk())
        assertTrue(GizSDKManager.isRegistered())
    }

    @Test
    fun productConfigOrInvalidKey() {
        initSdk()
        // A known product key returns TestSdk's data point config; an unknown key fails with the
        // invalid-product-key code.
        assertEquals(TestSdk.dataPointConfig, JsHost.ok(js.call(sdk, "getProductDataPointConfig", """{"productKey":"${TestSdk.PRODUCT_KEY}"}""")))
        assertEquals(
            GizException.GIZ_SITE_PRODUCTKEY_INVALID.errorCode,
            JsHost.errorCode(js.call(sdk, "getProductDataPointConfig", """{"productKey":"ffffffffffffffffffffffffffffffff"}"""))
        )
    }

    @Test
    fun getDevicesListsEachOnceThenEmits() {
        val uid = login()
        // A LAN device with a fixed mac, closed in tearDown.
        val lan = LanDeviceStandIn(cloud.device(TestSdk.PRODUCT_KEY, "0A0B0C0D0E0F"), DataPoints(TestSdk.dataPointConfig)).also { closeables.add(it) }
        // Bound too: the device is seen by two sources.
        cloud.bind(uid, lan.record.did)
        js.waitFor {
            val list = JsHost.ok(js.call(sdk, "getDevices")) as List<Map<String, Any?>>
            // The device must appear exactly once, merged from both sources, with its LAN
            // capability active.
            list.count { it["did"] == lan.record.did } == 1 &&
                (list.single { it["did"] == lan.record.did }["lanCapability"] as Map<String, Any?>)["isActive"] == true
        }
        // The list pushed to JS must show it once as well, not only the list a call returns.
        js.waitFor { js.events.any { it.first == "DeviceListListener" && (it.second as List<Map<String, Any?>>).count { d -> d["did"] == lan.record.did } == 1 } }
    }

    @Test
    fun cleanCacheAndFeedbackAnswerZero() {
        initSdk()
        // Both calls answer 0.0 in the success envelope.
        assertEquals(0.0, JsHost.ok(js.call(sdk, "cleanCache")))
        assertEquals(0.0, JsHost.ok(js.call(sdk, "feedback", """{"uploadLog":false,"content":"c","contact":"me"}""")))
    }

    @Test
    fun bindEventsStartEmptyThenCarryTheDid() {
        val uid = login()
        // Right after login, JS gets a bind event with an empty did and isBind false.
        js.waitFor { js.events.any { it.first == "DeviceBindStateListener" && it.second == mapOf("did" to "", "isBind" to false) } }
        // With a bound device the app is on the broker; a second binding is announced there.
        boundMqttDevice(uid)
        // Reads the MQTT client id of the first bound device, or null before its service exists.
        val clientId = { (GizSDKManager.subscribeBoundDeviceList().value.first().mqttCapability as GizMqttBaseDeviceHandler).mqttService?.clientID }
        // Waits until the cloud has this client's "ser2cli_res/<clientId>/#" subscription, so the
        // second binding is announced only after the app listens for it.
        js.waitFor { (clientId() to "ser2cli_res/${clientId()}/#") in cloud.subscriptions }
        val other = cloud.device(TestSdk.PRODUCT_KEY, "F0E1D2C3B4A5")
        cloud.bind(uid, other.did)
        js.waitFor { js.events.any { it.first == "DeviceBindStateListener" && it.second == mapOf("did" to other.did, "isBind" to true) } }
    }

    @Test
    fun userCallsAnswerAndFailWithTheCloudsCode() {
        initSdk()
        val name = "js" + UUID.randomUUID().toString().take(8)
        assertEquals(null, JsHost.ok(js.call(users, "registerWithAccount", """{"username":"$name","password":"pw"}""")))
        // A wrong password fails with the cloud's error code.
        assertEquals(9020, JsHost.errorCode(js.call(users, "loginWithAccount", """{"username":"$name","password":"bad"}""")))
        // Before any update, the stored token and uid are empty strings.
        assertEquals(mapOf("token" to "", "uid" to ""), JsHost.ok(js.call(users, "getAuthorizeData")))
        assertEquals(null, JsHost.ok(js.call(users, "loginByAnonymous")))
        // The update answers 0.0 at once, but the values are stored later, hence the poll that
        // follows.
        assertEquals(0.0, JsHost.ok(js.call(users, "updateAuthorizeData", """{"token":"t1","uid":"u1"}""")))
        // Stored in the background.
        js.waitFor { JsHost.ok(js.call(users, "getAuthorizeData")) == mapOf("token" to "t1", "uid" to "u1") }
        assertEquals(null, JsHost.ok(js.call(users, "logout")))
    }

    @Test
    fun deviceCallsReachTheMqttDevice() {
        val uid = login()
        val (record, id) = boundMqttDevice(uid)
        // boundMqttDevice added the device last, so it is the last closeable.
        val device = closeables.last() as MqttDeviceStandIn
        assertEquals(null, JsHost.ok(js.call(devices, "connect", """{"id":"$id","type":"MQTT"}""")))
        // The data is a JSON string within the JSON args; by the time the call answers, the device
        // holds power_status true.
        assertEquals(null, JsHost.ok(js.call(devices, "sendDp", """{"id":"$id","type":"MQTT","data":"{\"power_status\":true}"}""")))
        assertEquals(true, device.dataPoints.values.get("power_status").asBoolean)
        val answer = js.call(devices, "getDp", """{"id":"$id","type":"MQTT"}""")
        // getDp's data is read from the second callback argument directly, one level down from
        // where ok would look: its data holds the data points.
        val status = (answer[1] as Map<String, Any?>)["data"] as Map<String, Any?>
        assertEquals(12.0, (status["data"] as Map<String, Any?>)["level"])
        // Changing the cloud's record is enough for getDeviceInfo to report the new module
        // version.
        record.moduleSoftVersion = "04.05"
        assertEquals("04.05", (JsHost.ok(js.call(devices, "getDeviceInfo", """{"id":"$id","type":"MQTT"}""")) as Map<String, Any?>)["moduleSoftVersion"])
        // A module firmware 04.06 on the cloud, newer than the 04.05 just set, so checkUpdate
        // offers it.
        cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.06", byteArrayOf(1)))
        val update = JsHost.ok(js.call(devices, "checkUpdate", """{"id":"$id","type":"MQTT","firmwareType":"${GizOTAFirmwareType.Module.name}"}"""))
        assertEquals("04.06", (update as Map<String, Any?>)["softVersion"])
        // Waits for JS to hear that the MQTT device is logged in before it reports.
        js.waitFor { js.events.any { it.first == "DeviceStateListener" && (it.second as Map<String, Any?>)["type"] == "MQTT" && (it.second as Map<String, Any?>)["isLogin"] == true } }
        device.dataPoints.set("level", 30)
        // A report of level 30 must reach JS as a DeviceDataListener event.
        device.report()
        waitForReportedLevel("MQTT", 30.0)
        assertEquals(null, JsHost.ok(js.call(devices, "disConnect", """{"id":"$id","type":"MQTT"}""")))
    }

    @Test
    fun bindingCallsChangeTheCloud() {
        val uid = login()
        val (record, id) = boundMqttDevice(uid)
        assertEquals(null, JsHost.ok(js.call(devices, "updateDeviceInfo", """{"id":"$id","alias":"new","remark":"r"}""")))
        // The new alias is stored on the cloud's binding and shows as the device's name in
        // getDevices.
        assertEquals("new", cloud.bindingsOf(uid)[record.did]!!.alias)
        assertEquals("new", (JsHost.ok(js.call(sdk, "getDevices")) as List<Map<String, Any?>>).single { it["id"] == id }["name"])
        assertEquals(null, JsHost.ok(js.call(devices, "unBind", """{"id":"$id"}""")))
        // After unBind the cloud has no binding; bind then restores it with the new alias.
        assertTrue(cloud.bindingsOf(uid)[record.did] == null)
        assertEquals(null, JsHost.ok(js.call(devices, "bind", """{"id":"$id","alias":"again","remark":""}""")))
        assertEquals("again", cloud.bindingsOf(uid)[record.did]!!.alias)
        assertEquals(null, JsHost.ok(js.call(devices, "register", """{"id":"$id"}""")))
    }

    @Test
    fun provisioningReportsEventsThenTheRegistration() {
        login()
        // A LAN device whose mac differs from the one in getDevicesListsEachOnceThenEmits, so the
        // two tests do not share a record.
        val lan = LanDeviceStandIn(cloud.device(TestSdk.PRODUCT_KEY, "0A0B0C0D0E1F"), DataPoints(TestSdk.dataPointConfig)).also { closeables.add(it) }
        var id = ""
        js.waitFor {
            val list = JsHost.ok(js.call(sdk, "getDevices")) as List<Map<String, Any?>>
            id = list.firstOrNull { it["did"] == lan.record.did }?.get("id") as String? ?: ""
            id.isNotEmpty()
        }
        // With the device registering, provisioning answers with info whose deviceId is the did,
        // and a progress event has reached JS by then.
        val info = JsHost.ok(js.call(devices, "provideWiFiCredentials", """{"id":"$id","type":"LAN","ssid":"home","password":"pw","timeout":10}""")) as Map<String, Any?>
        assertEquals(lan.record.did, info["deviceId"])
        assertTrue(js.events.any { it.first == "GizProvideWiFiCredentialsEvent" })

        // A run that is stopped never answers (another router, so the first registration does not match).
        lan.registers = false
        // send, not call, because this run should never answer.
        val stopped = js.send(devices, "provideWiFiCredentials", """{"id":"$id","type":"LAN","ssid":"office","password":"pw","timeout":60}""")
        // Waits until two of the device's received entries equal 1, so the second run is under way
        // before it is stopped.
        js.waitFor { lan.received.count { it == 1 } == 2 }
        assertEquals(null, JsHost.ok(js.call(devices, "stopProvideWiFiCredentials", """{"id":"$id","type":"LAN"}""")))
        // runCatching swallows the timeout, which is the expected outcome here.
        runCatching { js.waitFor(1000) { stopped.isNotEmpty() } }
        // No callback may arrive in that second after the stop; the message shows any that did.
        assertTrue(stopped.toString(), stopped.isEmpty())
        assertEquals(null, JsHost.ok(js.call(devices, "disConnect", """{"id":"$id","type":"LAN"}""")))
    }

    /** [module] (V5) bound to the user and listed before the scan sees it, then connected over BLE: its id. */
    private fun boundBleModuleConnected(module: BleModuleStandIn): String {
        val app = RuntimeEnvironment.getApplication()
        // Scan and connect permissions are granted, and the adapter enabled, before the BLE
        // initializer runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        GizSDKBluetoothInitializer().create(app)
        val uid = login()
        // The cloud record uses the module's did, uppercased, as its mac.
        val record = cloud.device(TestSdk.PRODUCT_KEY, module.did.uppercase())
        // Bound, so the device has the did that the cloud's firmware check asks by.
        cloud.bind(uid, record.did)
        GizSDKManager.refreshBoundDeviceList()
        // Listed to JS, so its tasks start before the scan gives it a module profile.
        js.waitFor { js.events.any { it.first == "DeviceListListener" && (it.second as List<Map<String, Any?>>).any { d -> d["did"] == record.did } } }
        // The scan flag is the factory's, shared by every test.
        closeables.add(AutoCloseable { GizSDKManager.stopBleScan() })
        // startBleScan answers 0.0 before the module starts advertising.
        assertEquals(0.0, JsHost.ok(js.call(sdk, "startBleScan")))
        module.advertise(app)
        var id = ""
        js.waitFor {
            // Only the latest pushed list is read: the entry must match the mac and did and have a
            // non-empty BLE profile, which the scan supplies.
            val listed = js.events.lastOrNull { it.first == "DeviceListListener" }?.second as List<Map<String, Any?>>?
            id = listed?.firstOrNull { it["mac"] == module.did.uppercase() && it["did"] == record.did && ((it["bleCapability"] as Map<String, Any?>)["profile"] as Map<String, Any?>).isNotEmpty() }?.get("id") as String? ?: ""
            id.isNotEmpty()
        }
        assertEquals(null, JsHost.ok(js.call(devices, "connect", """{"id":"$id","type":"BLE"}""")))
        return id
    }

    private fun bleModule() =
        BleModuleStandIn(TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, UUID.randomUUID().toString().replace("-", "").take(12), DataPoints(TestSdk.dataPointConfig))

    /**
     * Both BLE tests run with BleModuleGatt installed as a Robolectric shadow.
     */
    @Test
    @Config(shadows = [BleModuleGatt::class])
    fun boundBleModuleReportsReachJs() {
        val module = bleModule()
        boundBleModuleConnected(module)
        module.dataPoints.set("level", 42)
        // A report of level 42 over BLE must reach JS as a DeviceDataListener event.
        module.report()
        waitForReportedLevel("BLE", 42.0)
    }

    @Test
    @Config(shadows = [BleModuleGatt::class])
    fun bleScanListsTheModuleThatThenUpgrades() {
        val module = bleModule()
        val id = boundBleModuleConnected(module)
        // 600 bytes where byte i is i as a signed byte, wrapping every 256: index 300 holds 44.
        val file = ByteArray(600) { it.toByte() }
        cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", file))
        // By the time startUpgrade answers, the module holds the whole file and a 100% progress
        // event has been recorded.
        assertEquals(null, JsHost.ok(js.call(devices, "startUpgrade", """{"id":"$id","type":"BLE","firmwareType":"${GizOTAFirmwareType.Module.name}"}""")))
        assertTrue(file.contentEquals(module.firmware.toByteArray()))
        assertTrue(js.events.any { it.first == "GizOTAProgressEvent" && ((it.second as Map<String, Any?>)["data"] as Map<String, Any?>)["percentage"] == 100.0 })
        assertEquals(null, JsHost.ok(js.call(devices, "cancelUpgrade", """{"id":"$id","type":"BLE"}""")))
        // Stopping the scan answers 0.0; tearDown stops it again anyway.
        assertEquals(0.0, JsHost.ok(js.call(sdk, "stopBleScan")))
    }

    @Test
    fun badParamsOrUnknownIdsAreRefused() {
        initSdk()
        // A timeout given as text is refused as an invalid parameter.
        assertEquals(GizException.GIZ_SDK_PARAM_INVALID.errorCode, JsHost.errorCode(js.call(devices, "provideWiFiCredentials", """{"id":"x","type":"LAN","ssid":"s","password":"p","timeout":"abc"}""")))
        // An id that no device has is refused with the device-not-found code.
        assertEquals(GizException.GIZ_OPENAPI_DEVICE_NOT_FOUND.errorCode, JsHost.errorCode(js.call(devices, "connect", """{"id":"nope","type":"MQTT"}""")))
    }
}
