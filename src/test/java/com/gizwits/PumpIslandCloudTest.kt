/*
 * Checks the pump overlay's helpers end to end against the cloud and broker that TestSdk runs.
 * setUp starts TestSdk, links its cloud to the broker, then registers and logs in a fresh account
 * and keeps its token; tearDown stops TestSdk and drains the main looper. The HTTP test calls
 * PumpIslandHttpControlHelper with that token and reads the cloud's pump record. The other two
 * tests run inside connectedMqttDevice, which binds a new device, waits until it is listed and its
 * MQTT link is up, and connects it through the bridge before the test body gets the device, its
 * MqttDeviceStandIn and the JsHost. Callback answers are caught in CompletableFutures or polled
 * with JsHost.waitFor.
 */
package com.gizwits

import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.gizwits.reactnativegizwitssdkv5.JsHost
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.mqtt.mqttCapability
import com.gizwits.smart.sdk.mqtt.refreshBoundDeviceList
import com.gizwits.smart.sdk.mqtt.subscribeBoundDeviceList
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.device.DataPoints
import standin.mqtt.MqttDeviceStandIn
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The overlay's helpers against the cloud and an MQTT device: the pump's HTTP control and sendDp's fallback. */
@RunWith(RobolectricTestRunner::class)
class PumpIslandCloudTest {
    /**
     * A getter, so each use reads TestSdk.cloud at that moment instead of once when the test
     * object is built.
     */
    private val cloud get() = TestSdk.cloud
    /**
     * Set by the login in setUp; reading it before setUp has run throws.
     */
    private lateinit var token: String

    @Before
    fun setUp() = runBlocking {
        TestSdk.start()
        // Done before the login, so the cloud already has the broker port when the account and its
        // devices appear.
        cloud.connectBroker(TestSdk.broker.port)
        // An 8-character random suffix gives every test its own new account, so a registration
        // never collides with an earlier test's.
        val name = "pump" + UUID.randomUUID().toString().take(8)
        // getOrThrow makes setUp fail at once if registering or logging in fails, instead of
        // letting a later step fail.
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        // The `!!` throws if the login left no token in the stream.
        token = GizSDKManager.userManager.userTokenStream.value!!.token
    }

    @After
    fun tearDown() {
        TestSdk.stop()
        // Idling after stop runs whatever the shutdown posted to the main looper, so it cannot
        // spill into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun httpControlSwitchesThePumpAndStatusReadsIt() {
        val done = CompletableFuture<Boolean>()
        // The last argument is the callback: its Boolean tells whether the cloud took the power-on
        // command.
        PumpIslandHttpControlHelper.sendPowerControl(cloud.baseUrl, TestSdk.APP_ID, token, "pk", "AABB", true) { done.complete(it) }
        // get waits at most 10 s and throws a TimeoutException if the callback never fires.
        assertTrue(done.get(10, TimeUnit.SECONDS))
        // The cloud keeps pumps under "productKey/mac", here "pk/AABB".
        assertTrue(cloud.pumps["pk/AABB"]!!.power)

        val status = CompletableFuture<Pair<Int, Boolean>>()
        PumpIslandHttpControlHelper.fetchDeviceStatus(cloud.baseUrl, TestSdk.APP_ID, token, "pk", "AABB") { time, power -> status.complete(time to power) }
        val (time, power) = status.get(10, TimeUnit.SECONDS)
        assertTrue(power)
        // Only the sign of the reported time is checked, because its value depends on how long the
        // pump has been running.
        assertTrue(time >= 0)

        val missing = CompletableFuture<Boolean>()
        // With an empty token the helper must answer false, and within 1 s, so the refusal cannot
        // wait on a network timeout.
        PumpIslandHttpControlHelper.sendPowerControl(cloud.baseUrl, TestSdk.APP_ID, "", "pk", "AABB", true) { missing.complete(it) }
        assertEquals(false, missing.get(1, TimeUnit.SECONDS))
    }

    /** A bound MQTT device, listed and connected through the bridge. */
    private fun connectedMqttDevice(block: (GizDeviceImpl, MqttDeviceStandIn, JsHost) -> Unit) = runBlocking {
        // The mac is the first 12 hex digits of a random UUID with its dashes removed, uppercased,
        // so each run gets a device the cloud has not seen.
        val record = cloud.device(TestSdk.PRODUCT_KEY, UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
        cloud.bind(GizSDKManager.userManager.userTokenStream.value!!.userId, record.did)
        MqttDeviceStandIn(TestSdk.broker.port, record.did, DataPoints(TestSdk.dataPointConfig, JsonObject())).use { device ->
            GizSDKManager.refreshBoundDeviceList()
            // Waits up to 10 s for the first non-empty bound list; single() fails if more than one
            // device is listed.
            val listed = withTimeout(10000) { GizSDKManager.subscribeBoundDeviceList().first { it.isNotEmpty() } }.single() as GizDeviceImpl
            val js = JsHost()
            // Connecting needs both the data point config and a live MQTT link, so the bridge call
            // waits until both are present.
            js.waitFor { listed[DeviceAttribute.DataPointConfigText] != null && (listed.mqttCapability as com.gizwits.smart.sdk.mqtt.GizMqttBaseDeviceHandler).mqttService?.connectionState == true }
            // JsHost.ok checks the success envelope; a connect carries no data, hence null.
            assertEquals(null, JsHost.ok(js.call("RNGizDeviceManagerModule", "connect", """{"id":"${listed.id}","type":"MQTT"}""")))
            block(listed, device, js)
        }
    }

    @Test
    fun sendDpFallsBackToMqttWhenBleCannotSend() = connectedMqttDevice { listed, device, js ->
        val sent = CompletableFuture<Boolean>()
        // The type is BLE, but the device only has MQTT; a true answer together with power_status
        // on the device shows the command went over MQTT.
        PumpIslandCommandHelper.sendDpJson(js.context, listed.id, "BLE", "{\"power_status\":true}") { sent.complete(it) }
        js.waitFor { sent.isDone }
        assertTrue(sent.get())
        assertTrue(device.dataPoints.values.get("power_status").asBoolean)
    }

    @Test
    fun sxhLevelPressSendsTheFrameWithTheNewLevel() = connectedMqttDevice { listed, device, js ->
        PumpIslandOverlayManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ShadowSettings.setCanDrawOverlays(true)
        val island = PumpIslandModule(js.context)
        // The arguments follow prepareSession's order, as in PumpIslandTest's prepare: type MQTT,
        // 65 s of work, mode 2 and level 300, which is level 3.
        island.prepareSession(listed.id, "app-1", "pump", true, true, true, "MQTT", "AABB", "pk", "", "", "", 65, 2, 300)
        val frame = Arguments.createArray().apply { listOf(2, 1, 44, 7, 7, 7, 7, 7).forEach { pushInt(it) } }
        // sxhKey names the data point the level press writes to ("payload"), and sxhModeRaw gives
        // the current frame it starts from.
        island.updateState(Arguments.createMap().apply { putString("sxhKey", "payload"); putInt("sxhStatus", 1); putArray("sxhModeRaw", frame) }, AppTest.JsPromise())
        island.showOverlayNow(AppTest.JsPromise())
        js.waitFor { overlay() != null }
        // One plus press moves level 3 up to level 4.
        overlay()!!.findViewById<View>(R.id.pump_island_level_plus)!!.performClick()
        // Level 4 is 400 = 1 * 256 + 144, big-endian after the mode; the rest of the frame stays.
        val expected = Base64.getEncoder().encodeToString(byteArrayOf(2, 1, 144.toByte(), 7, 7, 7, 7, 7))
        // The press reaches the device asynchronously, so the test polls until the payload data
        // point holds the Base64 text of the expected frame.
        js.waitFor { device.dataPoints.values.get("payload")?.asString == expected }
    }

    /**
     * The overlay is the first PumpIslandDragLayout among the views that Robolectric's window
     * manager shadow holds, or null while none is attached.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java))
        .views.firstOrNull { it is PumpIslandDragLayout }
}
