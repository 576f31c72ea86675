/*
 * Exercises OpenApiDataSource against TestSdk.cloud by seeding a CloudStandIn.Device record with
 * known fields and checking that each API answer carries those fields back. setUp must run in this
 * order: start the SDK, register and log in a fresh account, then create a device record under
 * TestSdk.PRODUCT_KEY. Only after that do the API calls run. The firmware list on the cloud is
 * shared, so tests add entries to it and never read it back.
 */
package com.gizwits.smart.sdk.core.network

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.core.network.retrofit.RetrofitOpenApiDataSource
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.cloud.CloudStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OpenApiDataSourceTest {
    /**
     * A getter, so every access calls OpenApiDataSource.getInstance() again instead of keeping an
     * instance across SDK restarts.
     */
    private val api get() = OpenApiDataSource.getInstance()
    private val cloud get() = TestSdk.cloud
    private lateinit var device: CloudStandIn.Device

    @Before
    fun setUp() = runBlocking {
        TestSdk.start()
        // Eight UUID characters give each run a new account name, such as "api1f3a9c2e", so
        // registration never collides with an earlier run.
        val name = "api" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        // The MAC comes from a UUID with its dashes removed, cut to its first 12 hex digits and
        // uppercased, for example "3F2A9C1B0D7E".
        device = cloud.device(TestSdk.PRODUCT_KEY, UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
    }

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun deviceVersionInfoComesFromTheCloud() = runBlocking {
        device.moduleSoftVersion = "04.01"
        device.mcuHardVersion = "00A1"
        val info = api.fetchDeviceVersionInfo(device.mac, TestSdk.PRODUCT_KEY).getOrThrow()
        assertEquals("04.01", info.moduleSoftVersion)
        assertEquals("00A1", info.mcuHardVersion)
    }

    @Test
    fun checkDeviceVersionGivesNewerFirmwareOrAnEmptyUrl() = runBlocking {
        cloud.firmwares.add(CloudStandIn.Firmware(TestSdk.PRODUCT_KEY, 1, "4.2", byteArrayOf(1, 2, 3)))

        // The current version "4.1" is below the listed "4.2", so the answer names "4.2" and a
        // download URL on the cloud's own base URL.
        val newer = api.checkDeviceVersion(device.did, GizOTAFirmwareType.Module, "01", "4.1").getOrThrow()
        assertTrue(newer.downloadUrl.startsWith(cloud.baseUrl))
        assertEquals("4.2", newer.softVersion)
        assertEquals("01", newer.hardVersion)

        // When the current version equals the newest, the call still succeeds, and its empty
        // downloadUrl is how "no update" reads.
        val latest = api.checkDeviceVersion(device.did, GizOTAFirmwareType.Module, "01", "4.2").getOrThrow()
        assertEquals("", latest.downloadUrl)
        // MCU firmware is a table of its own.
        assertEquals("", api.checkDeviceVersion(device.did, GizOTAFirmwareType.MCU, "01", "1.0").getOrThrow().downloadUrl)
    }

    @Test
    fun bleKeyIsThePerDeviceSecret() = runBlocking {
        device.bleKey = "0011223344556677"
        // The MAC is sent lowercased while the record holds it uppercased, so the lookup must
        // match the key in either case.
        assertEquals("0011223344556677", api.getBleKey(device.mac.lowercase(), TestSdk.PRODUCT_KEY).getOrThrow().secretKey)
    }

    @Test
    fun registrationInfoIsFoundByTheRandomCodeOfSsidPasswordAndSn() = runBlocking {
        // calculateRandomCode is private, so it is reached by reflection; invoking it on api only
        // works while getInstance returns a RetrofitOpenApiDataSource.
        val method = RetrofitOpenApiDataSource::class.java.getDeclaredMethod(
            "calculateRandomCode", String::class.java, String::class.java, String::class.java, Int::class.java
        ).apply { isAccessible = true }
        // The record stores the uppercased code, so the lookup below finds this device only if the
        // SDK derives the same code from the same four inputs.
        device.randomCode = (method.invoke(api, "home", "secret", TestSdk.PRODUCT_KEY, 7) as String).uppercase()

        val found = api.fetchDeviceRegistrationInfo("home", "secret", TestSdk.PRODUCT_KEY, 7).getOrThrow()
        assertEquals(listOf(device.did), found.map { it.deviceId })
        assertEquals(device.mac, found.single().mac)
        // Changing only the password changes the code, so no record matches: the result is an
        // empty list, not a failure.
        assertEquals(emptyList<Any>(), api.fetchDeviceRegistrationInfo("home", "other", TestSdk.PRODUCT_KEY, 7).getOrThrow())
    }
}
