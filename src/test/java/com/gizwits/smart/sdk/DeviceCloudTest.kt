/*
 * Tests binding, unbinding, renaming and registering a device that discovery has seen, checking
 * both the device's own attributes and the bindings the cloud in TestSdk records. Each test starts
 * the SDK, then registers and logs in a fresh random account. It keeps that account's uid so the
 * cloud's bindings can be read per user, and tearDown stops the SDK again. Devices come from
 * GizDeviceManager.registerDevice with a random 12-character MAC, so no two tests share a device
 * or a cloud record.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.exception.GizException
import com.gizwits.smart.sdk.exception.GizUserException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceCloudTest {
    /**
     * The cloud's id for the account setUp logs in. bindingsOf(uid) returns only the bindings this
     * test makes.
     */
    private lateinit var uid: String

    @Before
    fun setUp() = runBlocking {
        TestSdk.start()
        // Eight random characters give a name the cloud has not seen, so registration cannot fail
        // as a duplicate of an earlier test's account.
        val name = "dev" + UUID.randomUUID().toString().take(8)
        GizSDKManager.userManager.registerWithAccount(name, "pw").getOrThrow()
        GizSDKManager.userManager.loginWithAccount(name, "pw").getOrThrow()
        uid = TestSdk.cloud.userId(name)!!
    }

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * A UUID without dashes is 32 hex characters, and the first 12 form the MAC, e.g.
     * "a1b2c3d4e5f6".
     */
    private fun newMac() = UUID.randomUUID().toString().replace("-", "").take(12)

    /** As discovery registers a device it sees. */
    private fun discovered(mac: String = newMac()) = GizDeviceManager.registerDevice(TestSdk.PRODUCT_KEY, mac)!!

    @Test
    fun bindSendsSignedAliasAndRemark() = runBlocking {
        val device = discovered()
        // The device id is the MAC with the product key appended.
        assertEquals(device.mac + TestSdk.PRODUCT_KEY, device.id)

        assertTrue(device.bind("pump", "kitchen").isSuccess)

        assertEquals(true, device[DeviceAttribute.IsBind])
        val did = TestSdk.cloud.findDevice(TestSdk.PRODUCT_KEY, device.mac)!!.did
        val binding = TestSdk.cloud.bindingsOf(uid)[did]!!
        assertEquals("pump", binding.alias)
        assertEquals("kitchen", binding.remark)
    }

    @Test
    fun unBindDropsTheBinding() = runBlocking {
        val device = discovered()
        device.bind("pump", "").getOrThrow()
        val did = TestSdk.cloud.findDevice(TestSdk.PRODUCT_KEY, device.mac)!!.did
        // bind does not fill in DeviceId, so the test copies the cloud's did in. Without it,
        // unBind fails as not bound, as unBindAndUpdateWithoutADeviceIdFailNotBound shows.
        device[DeviceAttribute.DeviceId] = did

        assertTrue(device.unBind().isSuccess)

        assertEquals(false, device[DeviceAttribute.IsBind])
        assertNull(TestSdk.cloud.bindingsOf(uid)[did])
    }

    @Test
    fun updateDeviceInfoChangesNameAndRemarkHereAndInTheCloud() = runBlocking {
        val device = discovered()
        device.bind("old", "old").getOrThrow()
        val did = TestSdk.cloud.findDevice(TestSdk.PRODUCT_KEY, device.mac)!!.did
        device[DeviceAttribute.DeviceId] = did

        assertTrue(device.updateDeviceInfo("new name", "new remark").isSuccess)

        assertEquals("new name", device[DeviceAttribute.Name])
        assertEquals("new remark", device[DeviceAttribute.Remark])
        assertEquals("new name", TestSdk.cloud.bindingsOf(uid)[did]!!.alias)
        assertEquals("new remark", TestSdk.cloud.bindingsOf(uid)[did]!!.remark)
    }

    @Test
    fun registerSendsAResetTokenTheCloudDecrypts() = runBlocking {
        val device = discovered()
        assertNull(TestSdk.cloud.findDevice(TestSdk.PRODUCT_KEY, device.mac))

        assertTrue(device.register().isSuccess)

        assertNotNull(TestSdk.cloud.findDevice(TestSdk.PRODUCT_KEY, device.mac))
        // The cloud keeps the decoded reset token. A plain registration carries is_reset=0 and the
        // device's MAC.
        assertTrue(TestSdk.cloud.btResetRequests.contains("common_data:is_reset=0;data:mac=${device.mac}"))
    }

    @Test
    fun bindWithAProductKeyMissingFromTheConfigurationFailsBeforeAnyRequest() = runBlocking {
        // This key is not in TestSdk.configuration, and isValidateProductKey = false makes
        // registerDevice accept it anyway.
        val otherKey = "00000000000000000000000000000000"
        val device = GizDeviceManager.registerDevice(otherKey, newMac(), isValidateProductKey = false)!!

        assertSame(GizException.GIZ_SITE_PRODUCTKEY_INVALID, device.bind("a", "b").exceptionOrNull())
        // The check fails before any request, so the cloud never hears of this device.
        assertNull(TestSdk.cloud.findDevice(otherKey, device.mac))
    }

    @Test
    fun unBindAndUpdateWithoutADeviceIdFailNotBound() = runBlocking {
        val device = discovered()
        assertSame(GizException.GIZ_SDK_DEVICE_NOT_BOUND, device.unBind().exceptionOrNull())
        assertSame(GizException.GIZ_SDK_DEVICE_NOT_BOUND, device.updateDeviceInfo("a", "b").exceptionOrNull())
    }

    @Test
    fun unbindListedUnderFailedGivesOtherwise() = runBlocking {
        val device = discovered()
        // Known to the cloud but bound to nobody.
        device[DeviceAttribute.DeviceId] = TestSdk.cloud.device(TestSdk.PRODUCT_KEY, device.mac).did
        // Marked bound locally while the cloud holds no binding for it, so the cloud rejects the
        // unbind request.
        device[DeviceAttribute.IsBind] = true

        // A rejected unbind surfaces as GIZ_SDK_OTHERWISE and leaves the local IsBind flag
        // unchanged.
        assertSame(GizUserException.GIZ_SDK_OTHERWISE, device.unBind().exceptionOrNull())
        assertEquals(true, device[DeviceAttribute.IsBind])
        assertFalse(TestSdk.cloud.bindingsOf(uid).isNotEmpty())
    }
}
