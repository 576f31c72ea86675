/*
 * Tests the MQTT capability against TestSdk.broker and a cloud connected to it. setUp creates a
 * record with module version "04.01" and sno "SN1". It registers an account, then binds the record
 * to it as "pump", "kitchen" before logging in, so the first bound list already holds the device.
 * boundDevice waits for that device; connected also waits for its data point config and a live
 * broker connection before calling connect. Some tests point the cloud at another broker or port,
 * so tearDown points it back at the shared broker after stopping the SDK and draining the main
 * looper.
 */
package com.gizwits.smart.sdk.mqtt

import android.os.Looper
import com.gizwits.smart.sdk.GizDevice
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.TestSdk.waitFor
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.capacity.CapacityStatus
import com.gizwits.smart.sdk.exception.GizConnectException
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.GizDeviceImpl
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.paho.client.mqttv3.MqttException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudStandIn
import standin.device.DataPoints
import standin.mqtt.Broker
import standin.mqtt.MqttDeviceStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private val cloud get() = TestSdk.cloud
    private lateinit var uid: String
    private lateinit var name: String
    private lateinit var record: CloudStandIn.Device
    /**
     * Only tests that call startDevice create one; startDevice stores it here so tearDown can
     * close it.
     */
    private var deviceStandIn: MqttDeviceStandIn? = null

    @Before
    fun setUp() = runBlocking<Unit> {
        TestSdk.start()
        cloud.connectBroker(TestSdk.broker.port)
        record = cloud.device(TestSdk.PRODUCT_KEY, UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
        record.moduleSoftVersion = "04.01"
        record.sno = "SN1"
        name = "mqtt" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        // The user id is read back from the cloud because bind and the MQTT username both need it.
        uid = cloud.userId(name)!!
        cloud.bind(uid, record.did, "pump", "kitchen")
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
    }

    @After
    fun tearDown() {
        deviceStandIn?.close()
        TestSdk.stop()
        shadowOf(Looper.getMainLooper()).idle()
        cloud.connectBroker(TestSdk.broker.port)
    }

    private suspend fun boundDevice(did: String = record.did): GizDevice = withTimeout(10000) {
        // Waits up to 10 s for a list emission holding a device whose did matches, then picks that
        // device.
        GizSDKManager.subscribeBoundDeviceList().first { list -> list.any { it.subscribeDeviceId().value == did } }
            .first { it.subscribeDeviceId().value == did }
    }

    private fun handler(device: GizDevice) = device.mqttCapability as GizMqttBaseDeviceHandler

    /**
     * An empty id keeps waitFor checks false instead of throwing while no service exists.
     */
    private fun clientId(device: GizDevice) = handler(device).mqttService?.clientID ?: ""

    /**
     * The device starts with power_status false, level 20 and mode 1.
     */
    private fun startDevice(port: Int = TestSdk.broker.port) = MqttDeviceStandIn(
        port, record.did, DataPoints(TestSdk.dataPointConfig, JsonObject().apply {
            addProperty("power_status", false)
            addProperty("level", 20)
            addProperty("mode", 1)
        })
    ).also { deviceStandIn = it }

    /** Connected, and its data point config loaded. */
    private suspend fun connected(): GizDevice {
        val device = boundDevice()
        // connect is only tried once the config text is present and the broker connection is up.
        waitFor { (device as GizDeviceImpl)[DeviceAttribute.DataPointConfigText] != null && handler(device).mqttService?.connectionState == true }
        assertTrue(device.mqttCapability.connect().isSuccess)
        return device
    }

    @Test
    fun boundListGivesMqttProfileAndBrokerConnection() = runBlocking<Unit> {
        val device = boundDevice()
        GizSDKManager.queryBoundDevices()
        // After a second query, the list still equals just this device.
        assertEquals(listOf(device), withTimeout(5000) { GizSDKManager.subscribeBoundDeviceList().first { it.isNotEmpty() } })
        assertEquals("pump", (device as GizDeviceImpl)[DeviceAttribute.Name])
        assertEquals("kitchen", device[DeviceAttribute.Remark])
        assertEquals(true, device[DeviceAttribute.IsBind])
        assertEquals("SN1", device[DeviceAttribute.Sno])
        assertEquals(record.mac + TestSdk.PRODUCT_KEY, device.id)

        val profile = device.mqttCapability.moduleProfile!!
        assertEquals(record.did, profile.did)
        assertEquals(record.mac, profile.mac)
        assertEquals("127.0.0.1", profile.serviceHost)
        assertEquals(TestSdk.broker.port, profile.servicePort)
        waitFor { handler(device).mqttService?.connectionState == true }
        val service = handler(device).mqttService as MqttServiceImpl
        // The username joins "2", the app id and the uid with '$'; for example, app id "abc" and
        // uid "u1" give "2$abc$u1".
        assertEquals("2\$${TestSdk.APP_ID}\$$uid", service.options.username)
        // The client subscribes to its own ser2cli_res topic even before connect.
        waitFor { (service.clientID to "ser2cli_res/${service.clientID}/#") in cloud.subscriptions }
    }

    @Test
    fun logoutEndsAFetchThatKeepsFailing() = runBlocking<Unit> {
        boundDevice()
        // The cloud refuses this token, so the bound list is fetched again every 1.5 s.
        GizSDKManager.userManager.updateAuthorizeData(com.gizwits.smart.sdk.core.data.model.UserToken("refused", uid, null))
        // 500 ms is shorter than the 1.5 s retry interval, so logout lands while the failing fetch
        // loop is still running.
        delay(500)
        GizSDKManager.userManager.logout()
        // Logout must stop the loop and leave an empty list.
        assertEquals(emptyList<GizDevice>(), withTimeout(5000) { GizSDKManager.subscribeBoundDeviceList().first { it.isEmpty() } })
    }

    @Test
    fun connectSubscribesDeviceTopicsAndLogsIn() = runBlocking<Unit> {
        val device = connected()
        val id = clientId(device)
        assertTrue(device.mqttCapability.isLogin)
        // Connect subscribes to two topics: the device's broadcast topic and the one suffixed with
        // this client id.
        waitFor { (id to "dev2app/${record.did}") in cloud.subscriptions && (id to "dev2app/${record.did}/$id") in cloud.subscriptions }
    }

    @Test
    fun statusAndIsLoginFollowConnect() = runBlocking<Unit> {
        val capability = boundDevice().mqttCapability
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        // The device is ONLINE through the cloud, but isLogin stays false until connect.
        assertFalse(capability.subscribeIsLogin().value)

        connected()
        assertEquals(CapacityStatus.ONLINE_CONTROLLABLE, withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.ONLINE_CONTROLLABLE } })
        assertTrue(capability.subscribeIsLogin().value)

        // Disconnecting only drops the status back to ONLINE. Only logout takes it to OFFLINE.
        capability.disConnect().getOrThrow()
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        assertFalse(capability.isLogin)

        GizSDKManager.userManager.logout()
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.OFFLINE } }
    }

    @Test
    fun sendDpReachesDeviceWhichReports() = runBlocking<Unit> {
        val standIn = startDevice()
        val device = connected()
        // UNDISPATCHED puts the collector in place before sendDp, so the device's report is not
        // missed.
        val reports = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { device.mqttCapability.subscribeDp().first() }

        assertTrue(device.mqttCapability.sendDp("power_status" to true, "level" to 35).isSuccess)

        assertEquals(true, standIn.dataPoints.values.get("power_status").asBoolean)
        assertEquals(35, standIn.dataPoints.values.get("level").asInt)
        // The command reaches the device on app2dev/<did>/<clientId>.
        assertEquals("app2dev/${record.did}/${clientId(device)}", standIn.received.last().first)
        val report = withTimeout(5000) { reports.await() }
        assertEquals(true, report.getAsJsonObject("data").get("power_status").asBoolean)
    }

    @Test
    fun getDpReturnsDeviceValues() = runBlocking<Unit> {
        startDevice().dataPoints.set("level", 42)
        val device = connected()

        val answer = device.mqttCapability.getDp(JsonArray().apply { add("level"); add("mode") }).getOrThrow()

        val data = answer.getAsJsonObject("data")
        assertEquals(42, data.get("level").asInt)
        assertEquals(1, data.get("mode").asInt)
        // The answer keeps the command number from the device's reply alongside the data.
        assertEquals(148, answer.get("cmd").asInt)
    }

    @Test
    fun subscribeDpDecodesReport() = runBlocking<Unit> {
        val standIn = startDevice()
        val device = connected()
        val first = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { device.mqttCapability.subscribeDp().first() }
        standIn.dataPoints.set("level", 7)

        standIn.report()

        val report = withTimeout(5000) { first.await() }
        assertEquals(7, report.getAsJsonObject("data").get("level").asInt)
        // The report carries an alerts object as well as data.
        assertEquals(false, report.getAsJsonObject("alerts").get("low_water").asBoolean)
    }

    @Test
    fun getDeviceInfoReturnsCloudVersions() = runBlocking<Unit> {
        val info = boundDevice().mqttCapability.getDeviceInfo().getOrThrow()
        assertEquals("04.01", info.moduleSoftVersion)
        // No hard version is set in setUp, so the record's own value is what must come back.
        assertEquals(record.mcuHardVersion, info.mcuHardVersion)
        assertEquals(TestSdk.PRODUCT_KEY, info.productKey)
    }

    @Test
    fun checkUpdateAsksCloud() = runBlocking<Unit> {
        cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "04.02", byteArrayOf(1)))
        val result = boundDevice().mqttCapability.checkUpdate(GizOTAFirmwareType.Module).getOrThrow()
        assertEquals("04.02", result.softVersion)
        // The current version comes from the record's "04.01", and the newer one from the firmware
        // list.
        assertEquals("04.01", result.currentSoftVersion)
        assertTrue(result.downloadUrl.startsWith(cloud.baseUrl))
    }

    @Test
    fun disConnectUnsubscribesAndSendDpFails() = runBlocking<Unit> {
        val device = connected()
        val id = clientId(device)
        waitFor { (id to "dev2app/${record.did}") in cloud.subscriptions }

        assertTrue(device.mqttCapability.disConnect().isSuccess)

        assertFalse(device.mqttCapability.isLogin)
        waitFor { (id to "dev2app/${record.did}") !in cloud.subscriptions && (id to "dev2app/${record.did}/$id") !in cloud.subscriptions }
        // Once unsubscribed, sendDp fails with the not-subscribed error without sending anything.
        assertSame(GizCtrlException.GIZ_SDK_DEVICE_NOT_SUBSCRIBED, device.mqttCapability.sendDp("power_status" to true).exceptionOrNull())
    }

    @Test
    fun bindFrameEmitsEventAndRefetchesList() = runBlocking<Unit> {
        val device = boundDevice()
        // The bind frame arrives on the ser2cli_res topic, so the test waits for that subscription
        // first.
        waitFor { clientId(device).let { (it to "ser2cli_res/$it/#") in cloud.subscriptions } }
        val other = cloud.device(TestSdk.PRODUCT_KEY, "A0B1C2D3E4F5")

        cloud.bind(uid, other.did)

        // The bind event pairs the new did with true, and the list is then fetched again to
        // include the new device.
        assertEquals(other.did to true, withTimeout(5000) { GizSDKManager.subscribeBindEvent().first { it.first == other.did } })
        boundDevice(other.did)
    }

    @Test
    fun onlineFrameTakesDeviceOfflineAndBack() = runBlocking<Unit> {
        val device = boundDevice()
        val capability = device.mqttCapability
        waitFor { clientId(device).let { (it to "ser2cli_res/$it/#") in cloud.subscriptions } }
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.ONLINE } }

        // An offline frame must set both the status and the profile's isOnline; the online frame
        // below restores both.
        cloud.publishOnline(record, false)
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.OFFLINE } }
        assertFalse(capability.moduleProfile!!.isOnline)

        cloud.publishOnline(record, true)
        withTimeout(5000) { capability.subscribeStatus().first { it == CapacityStatus.ONLINE } }
        assertTrue(capability.moduleProfile!!.isOnline)
    }

    @Test
    fun deregisterClosesBrokerConnection() = runBlocking<Unit> {
        val device = connected()
        val service = handler(device).mqttService!!

        GizSDKManager.deregister()
        // Draining the main looper lets deregister's posted work run before the test waits.
        shadowOf(Looper.getMainLooper()).idle()

        // The broker connection must close, login must end and the bound list must empty.
        waitFor { !service.connectionState && !handler(device).isLogin && GizSDKManager.subscribeBoundDeviceList().value.isEmpty() }
    }

    @Test
    fun connectFailsRefusedWithoutLogin() = runBlocking<Unit> {
        // The app starts over while the device list points at a port where no broker listens.
        TestSdk.stop()
        shadowOf(Looper.getMainLooper()).idle()
        TestSdk.start()
        // freePort gives a port with nothing listening. The account still exists on the cloud, so
        // logging in again without registering works.
        cloud.mqttPort = Broker.freePort()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        val device = boundDevice()
        // connect must be tried against the new port, not one left over from before the restart.
        waitFor { device.mqttCapability.moduleProfile?.servicePort == cloud.mqttPort }

        assertSame(GizConnectException.GIZ_SDK_CONNECTION_REFUSED, device.mqttCapability.connect().exceptionOrNull())
        assertFalse(device.mqttCapability.isLogin)
    }

    @Test
    fun publishWhenNotConnectedReturnsError() = runBlocking<Unit> {
        // A service built directly with a new Job and never connected.
        val service = MqttServiceImpl(kotlinx.coroutines.Job(), MqttServiceOptions("127.0.0.1", Broker.freePort()))
        val error = withTimeout(5000) { service.publish("app2dev/x/y", byteArrayOf(1)) }
        // The failure is the MqttException itself, with the client-not-connected reason code.
        assertEquals(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt(), (error as MqttException).reasonCode)
    }

    @Test
    fun reconnectResubscribesWithNewClientId() = runBlocking<Unit> {
        // A var, because the broker is replaced by a new one on the same port halfway through.
        var own = Broker()
        try {
            cloud.connectBroker(own.port)
            // The app starts over, with the device list naming the new broker.
            TestSdk.stop()
            shadowOf(Looper.getMainLooper()).idle()
            TestSdk.start()
            val name = "re" + UUID.randomUUID().toString().take(8)
            GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
            cloud.bind(cloud.userId(name)!!, record.did)
            GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
            startDevice(own.port)
            val device = connected()
            val oldId = clientId(device)

            own.close()
            // Reusing the port keeps the host and port the SDK already holds valid, so only a
            // reconnect is needed.
            own = Broker(own.port)
            cloud.connectBroker(own.port)
            // The device is restarted against the new broker, since its old connection died with
            // the old one.
            deviceStandIn!!.close()
            startDevice(own.port)

            // After reconnecting, the client must use a new client id and subscribe again under
            // that id.
            waitFor { clientId(device) != oldId && (clientId(device) to "dev2app/${record.did}/${clientId(device)}") in cloud.subscriptions }
            assertNotEquals(oldId, clientId(device))
            assertTrue(device.mqttCapability.sendDp("power_status" to true).isSuccess)
        } finally {
            deviceStandIn?.close()
            deviceStandIn = null
            own.close()
        }
    }
}
