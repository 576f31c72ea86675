package com.gizwits

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import standin.device.DataPoints
import standin.mqtt.MqttDeviceStandIn
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The overlay's helpers against the cloud and an MQTT device: the pump's HTTP control and sendDp's fallback. */
@RunWith(RobolectricTestRunner::class)
class PumpIslandCloudTest {
    private val cloud get() = TestSdk.cloud
    private lateinit var token: String

    @Before
    fun setUp() = runBlocking {
        TestSdk.start()
        cloud.connectBroker(TestSdk.broker.port)
        val name = "pump" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        token = GizSDKManager.userManager.userTokenStream.value!!.token
    }

    @After
    fun tearDown() {
        TestSdk.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun httpControlSwitchesThePumpAndStatusReadsIt() {
        val done = CompletableFuture<Boolean>()
        PumpIslandHttpControlHelper.sendPowerControl(cloud.baseUrl, TestSdk.APP_ID, token, "pk", "AABB", true) { done.complete(it) }
        assertTrue(done.get(10, TimeUnit.SECONDS))
        assertTrue(cloud.pumps["pk/AABB"]!!.power)

        val status = CompletableFuture<Pair<Int, Boolean>>()
        PumpIslandHttpControlHelper.fetchDeviceStatus(cloud.baseUrl, TestSdk.APP_ID, token, "pk", "AABB") { time, power -> status.complete(time to power) }
        val (time, power) = status.get(10, TimeUnit.SECONDS)
        assertTrue(power)
        assertTrue(time >= 0)

        val missing = CompletableFuture<Boolean>()
        PumpIslandHttpControlHelper.sendPowerControl(cloud.baseUrl, TestSdk.APP_ID, "", "pk", "AABB", true) { missing.complete(it) }
        assertEquals(false, missing.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun sendDpFallsBackToMqttWhenBleCannotSend() = runBlocking {
        val record = cloud.device(TestSdk.PRODUCT_KEY, UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
        cloud.bind(GizSDKManager.userManager.userTokenStream.value!!.userId, record.did)
        MqttDeviceStandIn(TestSdk.broker.port, record.did, DataPoints(TestSdk.dataPointConfig, JsonObject())).use { device ->
            GizSDKManager.refreshBoundDeviceList()
            val listed = withTimeout(10000) { GizSDKManager.subscribeBoundDeviceList().first { it.isNotEmpty() } }.single() as GizDeviceImpl
            val js = JsHost()
            js.waitFor { listed[DeviceAttribute.DataPointConfigText] != null && (listed.mqttCapability as com.gizwits.smart.sdk.mqtt.GizMqttBaseDeviceHandler).mqttService?.connectionState == true }
            assertEquals(null, JsHost.ok(js.call("RNGizDeviceManagerModule", "connect", """{"id":"${listed.id}","type":"MQTT"}""")))

            val sent = CompletableFuture<Boolean>()
            PumpIslandCommandHelper.sendDpJson(js.context, listed.id, "BLE", "{\"power_status\":true}") { sent.complete(it) }
            js.waitFor { sent.isDone }
            assertTrue(sent.get())
            assertTrue(device.dataPoints.values.get("power_status").asBoolean)
        }
    }
}
