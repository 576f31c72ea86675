/*
 * Tests the LAN capability of GizDevice against a LanDeviceStandIn. That object answers on
 * localhost and records each command number it receives in received and each passcode tried in
 * logins. setUp starts the SDK, logs in a fresh account and creates that object for a new cloud
 * record with passcode "PASS1234", power_status false and level 20. Tests reach a device through
 * discovered, which waits for it in the SDK's LAN list, or connected, which also waits for its
 * data point config and then logs in. tearDown disconnects every device it has seen, closes the
 * object, stops the SDK and drains the main looper, so no posted work spills into the next test.
 */
package com.gizwits.smart.sdk.lan

import android.os.Looper
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.TestSdk.waitFor
import com.gizwits.smart.sdk.TestSdk.onMain
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizActivatorException
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import standin.lan.LanDeviceStandIn
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LanTest {
    private val cloud get() = TestSdk.cloud
    private lateinit var standIn: LanDeviceStandIn
    /**
     * discovered appends each device it returns, so tearDown can disconnect all of them.
     */
    private val devices = mutableListOf<GizDevice>()

    @Before
    fun setUp() = runBlocking<Unit> {
        TestSdk.start()
        val name = "lan" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        standIn = LanDeviceStandIn(newRecord(), DataPoints(TestSdk.dataPointConfig, JsonObject().apply {
            addProperty("power_status", false)
            addProperty("level", 20)
        }))
    }

    @After
    fun tearDown() {
        devices.forEach { device -> onMain { device.lanCapability.disConnect() } }
        standIn.close()
        TestSdk.stop()
        // Idling the main looper runs whatever the disconnects and the SDK stop posted before
        // Robolectric resets.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call creates a new cloud record with a fresh MAC. The default key is the configured
     * one; the unconfigured-key test passes another key.
     */
    private fun newRecord(productKey: String = TestSdk.PRODUCT_KEY) =
        cloud.device(productKey, UUID.randomUUID().toString().replace("-", "").take(12).uppercase()).apply { passcode = "PASS1234" }

    /**
     * Waits up to 8 s for the first list emission holding this MAC, then picks that device out of
     * it.
     */
    private suspend fun discovered(record: CloudStandIn.Device = standIn.record): GizDevice = withTimeout(8000) {
        GizSDKManager.subscribeLanDeviceList().first { list -> list.any { it.mac == record.mac } }.first { it.mac == record.mac }
    }.also { devices.add(it) }

    private fun connected(): GizDevice = runBlocking { discovered() }.also { device ->
        waitFor { (device as GizDeviceImpl)[DeviceAttribute.DataPointConfigText] != null }
        assertTrue(onMain { device.lanCapability.connect() }.isSuccess)
    }

    @Test
    fun discovery_listsConfiguredDevice() = runBlocking<Unit> {
        val device = discovered()
        // Command 3 is what the SDK sent to find the device.
        assertTrue(3 in standIn.received)
        assertEquals(TestSdk.PRODUCT_KEY, device.productKey)
        assertEquals(standIn.record.did, (device as GizDeviceImpl)[DeviceAttribute.DeviceId])
        // The device id is the record's MAC followed by the product key.
        assertEquals(standIn.record.mac + TestSdk.PRODUCT_KEY, device.id)
        assertEquals("localhost", device.lanCapability.moduleProfile!!.address)

        // A device that only reports itself (cmd 5) to the app's port.
        standIn.close()
        val reporting = LanDeviceStandIn(newRecord(), standIn.dataPoints)
        reporting.use {
            // While silent, the device is found only through the report pushed next, not by
            // answering the SDK.
            it.silent = true
            it.pushReport()
            discovered(it.record)
        }
        // A live object is put back so later steps and tearDown have one to use.
        standIn = LanDeviceStandIn(newRecord(), standIn.dataPoints)
    }

    @Test
    fun discovery_skipsUnconfiguredProductKey() = runBlocking<Unit> {
        standIn.close()
        // A key other than TestSdk.PRODUCT_KEY, so the SDK has no data point config for it.
        standIn = LanDeviceStandIn(newRecord("ffffffffffffffffffffffffffffffff"), standIn.dataPoints)
        standIn.pushReport()
        // Two or more discovery rounds must reach the device before the test checks that it is
        // absent, so a late add would already have happened.
        waitFor { standIn.received.count { it == 3 } >= 2 }
        // first() takes the list's current value.
        assertFalse(GizSDKManager.subscribeLanDeviceList().first().any { it.mac == standIn.record.mac })
    }

    @Test
    fun status_onlineThenOfflineAfterSilence() = runBlocking<Unit> {
        val status = discovered().lanCapability.subscribeStatus()
        withTimeout(5000) { status.first { it == CapacityStatus.ONLINE } }
        // Once the device stops answering, status must drop to OFFLINE within 9 s.
        standIn.silent = true
        withTimeout(9000) { status.first { it == CapacityStatus.OFFLINE } }
    }

    @Test
    fun connect_logsInWithPasscode() {
        val device = connected()
        assertTrue(device.lanCapability.isLogin)
        // The bound list carries no passcode: it was asked of the device (cmd 6) first.
        assertEquals(listOf(6, 8), standIn.received.filter { it == 6 || it == 8 })
        assertEquals(listOf("PASS1234"), standIn.logins)
        runBlocking { withTimeout(5000) { device.lanCapability.subscribeStatus().first { it == CapacityStatus.ONLINE_CONTROLLABLE } } }
    }

    @Test
    fun connect_failsRefusedWithWrongPasscode() {
        val device = runBlocking { discovered() }
        (device as GizDeviceImpl)[DeviceAttribute.DevicePasscode] = "WRONG"

        // The SDK's errors are shared instances, so assertSame checks identity.
        assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, onMain { device.lanCapability.connect() }.exceptionOrNull())
        assertFalse(device.lanCapability.isLogin)
        assertTrue("WRONG" in standIn.logins)
    }

    @Test
    fun sendDp_reachesDevice() {
        val device = connected()
        assertTrue(runBlocking { device.lanCapability.sendDp("power_status" to true, "level" to 55) }.isSuccess)
        assertEquals(true, standIn.dataPoints.values.get("power_status").asBoolean)
        assertEquals(55, standIn.dataPoints.values.get("level").asInt)
    }

    @Test
    fun getDp_returnsDeviceValues() {
        // Set before connecting, so 33 replaces the starting level of 20.
        standIn.dataPoints.set("level", 33)
        val device = connected()
        val data = runBlocking { device.lanCapability.getDp(JsonArray().apply { add("level") }) }.getOrThrow().getAsJsonObject("data")
        assertEquals(33, data.get("level").asInt)
    }

    @Test
    fun subscribeDp_emitsReport() = runBlocking<Unit> {
        val device = connected()
        // UNDISPATCHED runs the collector up to its first suspension now, so it is subscribed
        // before the report below is pushed.
        val first = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { device.lanCapability.subscribeDp().first() }
        standIn.dataPoints.set("level", 9)
        standIn.report()
        assertEquals(9, withTimeout(5000) { first.await() }.getAsJsonObject("data").get("level").asInt)
    }

    @Test
    fun getDeviceInfo_returnsVersions() {
        // The versions are set on the record before connecting, and the answer must carry them.
        standIn.record.moduleSoftVersion = "04.03"
        standIn.record.mcuSoftVersion = "00M2"
        val device = connected()
        val info = runBlocking { device.lanCapability.getDeviceInfo() }.getOrThrow()
        assertEquals("04.03", info.moduleSoftVersion)
        assertEquals("00M2", info.mcuSoftVersion)
    }

    @Test
    fun requestsFailOnTimeoutOrMalformedAnswers() {
        val device = connected()
        // The cast reaches queryResetFlag and authentication, which the capability interface does
        // not show.
        val handler = device.lanCapability as GizLanBaseDeviceHandler
        runBlocking { assertTrue(handler.queryResetFlag().isSuccess) }
        // Command 97 reaching the device confirms that queryResetFlag sent its request.
        waitFor { 97 in standIn.received }

        // A bind answer without a passcode fails its parameter check.
        standIn.record.passcode = ""
        (device as GizDeviceImpl)[DeviceAttribute.DevicePasscode] = ""
        // With both the record and the device attribute empty, the bind answer has no passcode, so
        // authentication fails with the parse error.
        assertSame(GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED, runBlocking { handler.authentication() }.exceptionOrNull())

        standIn.silent = true
        // A silent device leaves getDeviceInfo waiting until its request times out.
        assertSame(GizCtrlException.GIZ_SDK_REQUEST_TIMEOUT, runBlocking { handler.getDeviceInfo() }.exceptionOrNull())
    }

    @Test
    fun disConnect_closesLinkAndLogsOut() {
        val device = connected()
        assertTrue(onMain { device.lanCapability.disConnect() }.isSuccess)
        // Exactly one closed connection, and the SDK no longer logged in.
        waitFor { standIn.closedConnections == 1 && !device.lanCapability.isLogin }
        // The link is closed, not the device: it is still on the LAN.
        assertEquals(CapacityStatus.ONLINE, device.lanCapability.status)
    }

    @Test
    fun provideWiFiCredentials_reportsEventsAndRegistration() {
        val device = runBlocking { discovered() }
        val events = CopyOnWriteArrayList<ProvideWiFiCredentialsEvent>()

        // The lambda collects each provisioning event. The returned info must carry the record's
        // did, which is also stored on the device.
        val info = onMain { device.lanCapability.provideWiFiCredentials("home", "secret", 10) { events.add(it) } }.getOrThrow()

        assertEquals(standIn.record.did, info.deviceId)
        assertEquals(standIn.record.did, (device as GizDeviceImpl)[DeviceAttribute.DeviceId])
        // The events must match TestSdk.provisioningEvents exactly, in the same order.
        assertEquals(TestSdk.provisioningEvents, events)
    }

    @Test
    fun provideWiFiCredentials_timesOutWithoutRegistration() {
        // Without registration the run cannot finish, so it fails after its 2-second window with
        // the config timeout.
        standIn.registers = false
        val device = runBlocking { discovered() }
        assertSame(
            GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT,
            onMain { device.lanCapability.provideWiFiCredentials("home", "secret", 2) { } }.exceptionOrNull()
        )
    }

    @Test
    fun stopProvideWiFiCredentials_endsTheRun() {
        standIn.registers = false
        val device = runBlocking { discovered() }
        val outcome = onMain {
            runBlocking {
                // The run goes to Dispatchers.IO so this blocking scope stays free to call stop.
                // runCatching keeps its outcome, including cancellation.
                val run = async(Dispatchers.IO) { runCatching { device.lanCapability.provideWiFiCredentials("home", "secret", 60) { } } }
                // Command 1 reaching the device shows the run has started before it is stopped.
                waitFor { 1 in standIn.received }
                assertTrue(device.lanCapability.stopProvideWiFiCredentials().isSuccess)
                withTimeout(5000) { run.await() }
            }
        }
        // A stopped run ends in cancellation, not in a config timeout.
        assertTrue(outcome.exceptionOrNull() is CancellationException)
        // A new run may start once the old one is gone.
        assertSame(
            GizActivatorException.GIZ_SDK_DEVICE_CONFIG_TIMEOUT,
            onMain { device.lanCapability.provideWiFiCredentials("home", "secret", 1) { } }.exceptionOrNull()
        )
    }
}
