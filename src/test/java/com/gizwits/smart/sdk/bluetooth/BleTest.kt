/*
 * Drives the SDK's Bluetooth side end to end under Robolectric. A simulated module advertises, and
 * the SDK scans it, connects and logs in, reads and writes data points, tracks status, registers
 * resets, checks and transfers firmware, and hands over Wi-Fi credentials. The module is reached
 * through the BleModuleGatt shadow, and the tests assert on what it records: logins, received
 * commands as command/bytes pairs, firmware bytes and data points. setUp binds the module's cloud
 * record to a fresh user before login, then starts scanning. Capability calls run through onMain,
 * because their callbacks are dispatched on the main looper.
 */
package com.gizwits.smart.sdk.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.TestSdk.onMain
import com.gizwits.smart.sdk.TestSdk.waitFor
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.ota.OTAEvent
import com.gizwits.smart.sdk.common.GizProtocolVersionEnum
import com.gizwits.smart.sdk.common.ProvideWiFiCredentialsEvent
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ble.BleModuleGatt
import standin.ble.BleModuleStandIn
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleModuleGatt::class])
class BleTest {
    private lateinit var app: Application
    private lateinit var module: BleModuleStandIn
    /**
     * The cloud's record for the module. Its did is what the bound list and upgrade checks use.
     */
    private lateinit var record: CloudStandIn.Device

    @Before
    fun setUp() = runBlocking<Unit> {
        app = TestSdk.start()
        // Scanning and connecting both need these runtime permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The shadow adapter starts disabled, and scanning needs it enabled.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        GizSDKBluetoothInitializer().create(app)
        val name = "ble" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        module = newModule()
        // The cloud keys the module by its did in upper case.
        record = TestSdk.cloud.device(TestSdk.PRODUCT_KEY, module.did.uppercase())
        // Bound before login, so the bound list that login fetches holds it.
        TestSdk.cloud.bind(TestSdk.cloud.userId(name)!!, record.did)
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        GizSDKManager.startBleScan()
    }

    @After
    fun tearDown() {
        GizSDKManager.stopBleScan()
        TestSdk.stop()
        // Drains what is still queued on the main looper, so no callback from this test runs
        // during the next one.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The module starts with power_status false and level 20. mtu is the number of bytes it takes
     * per write; 20 is used by the chunking tests.
     */
    private fun newModule(mtu: Int = 255) = BleModuleStandIn(
        TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, UUID.randomUUID().toString().replace("-", "").take(12),
        DataPoints(TestSdk.dataPointConfig, JsonObject().apply {
            addProperty("power_status", false)
            addProperty("level", 20)
        }), mtu
    )

    /**
     * Advertises the record, then waits up to five seconds for the scanned list to contain the
     * module's MAC, compared in upper case.
     */
    private fun scanned(record: ByteArray = module.advertRecord()): GizDevice {
        module.advertise(app, record)
        return runBlocking {
            withTimeout(5000) { GizSDKManager.subscribeBluetoothDeviceList().first { list -> list.any { it.mac == module.did.uppercase() } } }
        }.first { it.mac == module.did.uppercase() }
    }

    /**
     * A connect is attempted only once the device holds its data-point configuration text.
     */
    private fun connected(advert: ByteArray = module.advertRecord()): GizDevice = scanned(advert).also { device ->
        onMain { waitFor { (device as GizDeviceImpl)[DeviceAttribute.DataPointConfigText] != null } }
        assertTrue(onMain { device.bleCapability.connect() }.isSuccess)
    }

    /** Upgrades ask the cloud by the did the bound list gives the device. */
    private fun boundConnected(advert: ByteArray = module.advertRecord()): GizDevice = connected(advert).also { device ->
        onMain { waitFor { (device as GizDeviceImpl)[DeviceAttribute.DeviceId] == record.did } }
    }

    /** The module speaks V2 instead, from the cloud's record; its legacy advert says so. */
    private fun v2(): ByteArray {
        // Rebuilding with the record keeps the did and data points but makes the module speak V2.
        module = BleModuleStandIn(TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, module.did, module.dataPoints, record = record)
        return module.legacyAdvertRecord()
    }

    /**
     * Runs a module upgrade and records each progress callback as a percentage and event pair.
     */
    private fun upgrade(device: GizDevice, progress: MutableList<Pair<Int, OTAEvent>> = mutableListOf()) =
        onMain { device.bleCapability.startUpgrade(GizOTAFirmwareType.Module) { progress.add(it.percentage to it.event) } }

    @Test
    fun scanListsDevice() {
        val device = scanned()
        assertEquals(TestSdk.PRODUCT_KEY, device.productKey)
        val profile = device.bleCapability.moduleProfile!!
        assertEquals(GizProtocolVersionEnum.V5, profile.protocolVersion)
        // A V5 advert yields a profile that requires authentication.
        assertTrue(profile.requiresAuthentication)
        GizSDKManager.stopBleScan()
        val scanner = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)
        // Stopping the scan must also remove the scanner's callback.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun legacyAdvertListsV2Device() {
        val device = scanned(module.legacyAdvertRecord())
        assertEquals(TestSdk.PRODUCT_KEY, device.productKey)
        assertEquals(GizProtocolVersionEnum.V2, device.bleCapability.moduleProfile!!.protocolVersion)
    }

    @Test
    fun connectLogsIn() {
        val device = connected()
        assertTrue(device.bleCapability.isLogin)
        // The module logs every key it receives, and the SDK sends the module's key in lower case.
        assertEquals(listOf(module.key.lowercase()), module.logins)
    }

    @Test
    fun sendDpAnsweredBySn() {
        val device = connected()
        // Success requires the module's reply to be paired with this request by its serial number.
        assertTrue(onMain { device.bleCapability.sendDp("power_status" to true, "level" to 42) }.isSuccess)
        assertEquals(true, module.dataPoints.values.get("power_status").asBoolean)
        assertEquals(42, module.dataPoints.values.get("level").asInt)
    }

    @Test
    fun getDpReturnsValues() {
        val device = connected()
        module.dataPoints.set("level", 33)
        val result = onMain { device.bleCapability.getDp(JsonArray().apply { add("level") }) }.getOrThrow()
        // The result's data member holds values only for the names asked for.
        assertEquals(33, result.getAsJsonObject("data").get("level").asInt)
    }

    @Test
    fun subscribeDpEmitsReport() {
        val device = connected()
        module.dataPoints.set("level", 55)
        val report = onMain {
            kotlinx.coroutines.coroutineScope {
            // The subscription starts first and the report is pushed 300 ms later, so the emission
            // is not missed.
            val first = async { withTimeout(5000) { device.bleCapability.subscribeDp().first() } }
            kotlinx.coroutines.delay(300)
            module.report()
            first.await()
            }
        }
        assertEquals(55, report.getAsJsonObject("data").get("level").asInt)
    }

    @Test
    fun getDeviceInfoReadsTlv() {
        val device = connected()
        val info = onMain { device.bleCapability.getDeviceInfo() }.getOrThrow()
        // Both values are parsed from the module's TLV device-info reply.
        assertEquals("04.02", info.moduleSoftVersion)
        assertEquals(TestSdk.PRODUCT_KEY, info.productKey)
    }

    @Test
    fun disConnectClosesGatt() {
        val device = connected()
        assertTrue(onMain { device.bleCapability.disConnect() }.isSuccess)
        assertFalse(device.bleCapability.isLogin)
        // disConnect closes the GATT connection, not just the login state.
        assertTrue(shadowOf(module.gatt!!).isClosed)
    }

    @Test
    fun statusFollowsAdverts() {
        // Status is ONLINE while the module only advertises and ONLINE_CONTROLLABLE once it is
        // connected and logged in. After a disconnect it turns OFFLINE; the nine-second wait
        // leaves room for that.
        val status = scanned().bleCapability.subscribeStatus()
        onMain { withTimeout(2000) { status.first { it == CapacityStatus.ONLINE } } }
        val device = connected()
        assertEquals(CapacityStatus.ONLINE_CONTROLLABLE, onMain { withTimeout(2000) { status.first { it == CapacityStatus.ONLINE_CONTROLLABLE } } })
        onMain { device.bleCapability.disConnect() }
        onMain { withTimeout(9000) { status.first { it == CapacityStatus.OFFLINE } } }
        assertFalse(device.bleCapability.isLogin)
    }

    @Test
    fun resetRegistersAndAcks() {
        connected()
        // The module pushes a reset notice. The SDK registers it with is_reset=1 and answers with
        // command 0x0A carrying 1.
        module.pushReset()
        onMain { waitFor { module.received.any { it.first == 0x0A } } }
        assertTrue(TestSdk.cloud.btResetRequests.any { it.startsWith("common_data:is_reset=1;data:mac=${module.did}", ignoreCase = true) })
        assertEquals(listOf(1), module.received.first { it.first == 0x0A }.second.map { it.toInt() })
    }

    @Test
    fun checkUpdateFindsFirmware() {
        val device = boundConnected()
        // Firmware 04.03 is above the 04.02 that getDeviceInfo reports, so checkUpdate returns it.
        TestSdk.cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", byteArrayOf(1, 2, 3)))
        val result = onMain { device.bleCapability.checkUpdate(GizOTAFirmwareType.Module) }.getOrThrow()
        assertEquals("04.03", result.softVersion)
        // The download URL must point at the cloud's own base URL.
        assertTrue(result.downloadUrl.startsWith(TestSdk.cloud.baseUrl))
    }

    @Test
    fun rejectedCloudKeyIsDroppedAndFetchedAgain() {
        // The module expects a key that differs from the record's, so the first login, made with
        // the record's key, fails.
        module = BleModuleStandIn(TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, module.did, module.dataPoints, key = "00112233445566778899aabbccddeeff")
        record.bleKey = "ffeeddccbbaa99887766554433221100"
        val device = scanned(module.advertRecord(authMethod = 1))
        onMain { waitFor { (device as GizDeviceImpl)[DeviceAttribute.DataPointConfigText] != null } }
        val result = onMain {
            kotlinx.coroutines.coroutineScope {
                val connect = async { device.bleCapability.connect() }
                waitFor { module.logins.isNotEmpty() }
                // Once the first login is seen, the record gets the right key. The retry succeeds
                // only if the SDK drops the rejected key and fetches it again.
                record.bleKey = module.key
                connect.await()
            }
        }
        assertTrue(module.logins.toString() + result, result.isSuccess)
        // The first login used the record's original key and the last one used the module's own
        // key.
        assertEquals(module.logins.toString(), "ffeeddccbbaa99887766554433221100", module.logins.first())
        assertEquals(module.key, module.logins.last())
    }

    @Test
    fun connectThatNeverLogsInLeavesNoLinkBehind() {
        module = BleModuleStandIn(TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, module.did, module.dataPoints, key = "00112233445566778899aabbccddeeff")
        val device = scanned()
        onMain { waitFor { (device as GizDeviceImpl)[DeviceAttribute.DataPointConfigText] != null } }
        assertTrue(onMain { device.bleCapability.connect() }.isFailure)
        // After a failed connect, the test waits 1.5 seconds so the SDK can tear the link down
        // before the GATT is checked.
        onMain { kotlinx.coroutines.delay(1500) }
        assertTrue(shadowOf(module.gatt!!).isClosed)
    }

    @Test
    fun replyMatchedByCommandNotSn() {
        // The login reply carries serial number 31, not the request's, so login succeeds only if
        // replies are matched by command.
        module.loginReplySn = 31
        assertTrue(connected().bleCapability.isLogin)
    }

    @Test
    fun framesReassembledAt20ByteChunks() {
        // With an MTU of 20, frames must be split and reassembled. The new module also needs its
        // own cloud record.
        module = newModule(mtu = 20).also { record = TestSdk.cloud.device(TestSdk.PRODUCT_KEY, it.did.uppercase()) }
        val device = connected()
        assertTrue(onMain { device.bleCapability.sendDp("level" to 77, "power_status" to true) }.isSuccess)
        // 24 bytes set as Base64 are expected back as an array of the numbers 0 to 23.
        module.dataPoints.set("payload", java.util.Base64.getEncoder().encodeToString(ByteArray(24) { it.toByte() }))
        val result = onMain { device.bleCapability.getDp(JsonArray().apply { add("level") }) }.getOrThrow()
        assertEquals(77, result.getAsJsonObject("data").get("level").asInt)
        assertEquals((0 until 24).toList(), result.getAsJsonObject("data").getAsJsonArray("payload").map { it.asInt })
    }

    @Test
    fun v2FrameGoesInChunksOfTheNegotiatedMtuOneAtATime() {
        // The module agrees to a 23-byte ATT MTU: 20 bytes a write, each once the last was taken.
        module = BleModuleStandIn(TestSdk.PRODUCT_KEY, TestSdk.PRODUCT_SECRET, module.did, module.dataPoints, mtu = 20, record = record)
        // A 300-byte payload needs at least 15 writes of 20 bytes, each sent only after the module
        // has taken the one before.
        val device = connected(module.legacyAdvertRecord())
        val payload = ByteArray(300) { it.toByte() }
        assertTrue(onMain { device.bleCapability.sendDp("payload" to payload) }.isSuccess)
        assertEquals(java.util.Base64.getEncoder().encodeToString(payload), module.dataPoints.values.get("payload").asString)
    }

    @Test
    fun framesArrivingTogetherAllReachTheCollector() {
        val handler = connected().bleCapability as GizBleDeviceHandler
        val sns = java.util.concurrent.CopyOnWriteArrayList<Int>()
        // The lower five bits of each packet's first byte are its serial number.
        val collector = CoroutineScope(Dispatchers.Main).launch { handler.receiveCommandStreamV5().collect { sns.add(it[0].toInt() and 0x1F) } }
        shadowOf(Looper.getMainLooper()).idle()
        // Two one-frame packets [sn, cmd, seq | frames, length, payload] in one go, before the
        // collector runs again.
        handler.onReceiveData(byteArrayOf(5, 0x14, 0, 1, 0))
        handler.onReceiveData(byteArrayOf(6, 0x14, 0, 1, 0))
        shadowOf(Looper.getMainLooper()).idle()
        collector.cancel()
        // Both packets must reach the collector, even though they arrived before it resumed.
        assertEquals(listOf(5, 6), sns)
    }

    @Test
    fun upgradeV5() = assertUpgrades(boundConnected())

    @Test
    fun upgradeV2() = assertUpgrades(boundConnected(v2()))

    /** A firmware file goes over whole: progress from the version check to 100. */
    @Test
    fun upgradeV5EndsWhenTheModuleStopsAnswering() {
        val device = boundConnected()
        TestSdk.cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", ByteArray(1000) { it.toByte() }))
        // The module goes out of range once its first package is acked: six timeouts end it.
        val progress = object : java.util.concurrent.CopyOnWriteArrayList<Pair<Int, OTAEvent>>() {
            override fun add(element: Pair<Int, OTAEvent>): Boolean {
                // Past 15 percent of the transfer, the module is removed from the registry, so
                // every later packet goes unanswered.
                if (element.second == OTAEvent.GizOTAEventTransferring && element.first > 15) BleModuleStandIn.modules.remove(module.gatt!!.device.address)
                return super.add(element)
            }
        }
        // The run ends with GIZ_SDK_OTHERWISE rather than waiting forever.
        assertEquals(GizOTAException.GIZ_SDK_OTHERWISE, upgrade(device, progress).exceptionOrNull())
    }

    private fun assertUpgrades(device: GizDevice) {
        // Each byte is its index times seven, so a wrong package order changes the bytes the
        // module ends up holding.
        val file = ByteArray(1000) { (it * 7).toByte() }
        TestSdk.cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", file))
        val progress = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, OTAEvent>>()
        val result = upgrade(device, progress)
        assertTrue(result.toString(), result.isSuccess)
        assertTrue(file.contentEquals(module.firmware.toByteArray()))
        assertEquals(listOf(0 to OTAEvent.GizOTAEventCheckingDeviceVersion, 5 to OTAEvent.GizOTAEventDownloading, 15 to OTAEvent.GizOTAEventTransferring), progress.take(3))
        assertEquals(100 to OTAEvent.GizOTAEventFinish, progress.last())
        // Transfer progress stays between 15 and 99; only the finish event reports 100.
        assertTrue(progress.toString(), progress.filter { it.second == OTAEvent.GizOTAEventTransferring }.all { it.first <= 99 })
    }

    @Test
    fun upgradeV2ResumesOnlyWhereTheHeldBytesMatch() {
        val device = boundConnected(v2())
        val file = ByteArray(1000) { (it * 7).toByte() }
        TestSdk.cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", file))
        // Package numbers sent with command 0x47, read from their first two bytes as a big-endian
        // short.
        fun packages() = module.received.filter { it.first == 0x47 }.map { java.nio.ByteBuffer.wrap(it.second, 0, 2).short.toInt() }

        // It holds the first four 128-byte packages of this file: the transfer goes on with package 4.
        module.firmware.write(file, 0, 512)
        assertTrue(upgrade(device).isSuccess)
        assertEquals(listOf(4, 5, 6, 7), packages())
        // Command 0x45 is absent while resuming; it appears below, when the transfer restarts from
        // 0.
        assertFalse(module.received.any { it.first == 0x45 })
        assertTrue(file.contentEquals(module.firmware.toByteArray()))

        // It holds bytes of another file: the position goes back to 0 and every package is sent.
        module.received.clear()
        module.firmware.reset()
        // Zero bytes differ from the file's start (0, 7, 14, ...), so the SDK restarts from
        // package 0.
        module.firmware.write(ByteArray(256))
        assertTrue(upgrade(device).isSuccess)
        assertTrue(module.received.any { it.first == 0x45 })
        assertEquals((0..7).toList(), packages())
        assertTrue(file.contentEquals(module.firmware.toByteArray()))
    }

    @Test
    fun cancelUpgradeStopsIt() {
        assertEquals(GizOTAException.GIZ_SDK_OTA_CANCEL, cancelMidTransfer(boundConnected()).exceptionOrNull())
        // After cancelling, the V5 module receives command 0x25; on V2 it receives 0x50, below.
        onMain { waitFor { module.received.any { it.first == 0x25 } } }
    }

    @Test
    fun cancelUpgradeStopsItOnV2() {
        assertEquals(GizOTAException.GIZ_SDK_OTA_CANCEL, cancelMidTransfer(boundConnected(v2())).exceptionOrNull())
        onMain { waitFor { module.received.any { it.first == 0x50 } } }
    }

    private fun cancelMidTransfer(device: GizDevice): Result<Unit> {
        // 40000 bytes keep the transfer running long enough to cancel it once the module holds
        // some bytes.
        TestSdk.cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.03", ByteArray(40000) { it.toByte() }))
        return onMain {
            kotlinx.coroutines.coroutineScope {
                val upgrade = async { device.bleCapability.startUpgrade(GizOTAFirmwareType.Module) {} }
                waitFor { module.firmware.size() > 0 }
                assertTrue(device.bleCapability.cancelUpgrade().isSuccess)
                upgrade.await()
            }
        }
    }

    @Test
    fun resetV2RegistersAndClearsTheFlag() {
        val advert = v2()
        // A set reset flag on a V2 module makes the SDK register a reset on connect and send
        // command 99 with 0, which clears the flag.
        module.resetFlag = 1
        connected(advert)
        onMain { waitFor { module.received.any { it.first == 99 } } }
        assertTrue(TestSdk.cloud.btResetRequests.any { it.startsWith("common_data:is_reset=1;data:mac=${module.did}", ignoreCase = true) })
        assertEquals(listOf(0), module.received.first { it.first == 99 }.second.map { it.toInt() })
        assertEquals(0, module.resetFlag)
    }

    @Test
    fun provideWiFiCredentials() {
        val device = scanned(v2())
        val events = java.util.concurrent.CopyOnWriteArrayList<ProvideWiFiCredentialsEvent>()
        val info = onMain { device.bleCapability.provideWiFiCredentials("home", "secret", 10) { events.add(it) } }.getOrThrow()
        // The provisioned device reports the did of the module's cloud record.
        assertEquals(record.did, info.deviceId)
        // The events must arrive in this exact order.
        assertEquals(TestSdk.provisioningEvents, events)
    }
}
