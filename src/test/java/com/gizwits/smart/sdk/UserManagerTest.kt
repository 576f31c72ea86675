/*
 * Tests GizSDKManager.userManager against the cloud TestSdk starts: account registration, login by
 * account and anonymously, logout, and storage of the authorization data. Each test starts the SDK
 * and makes fresh random user names, so accounts never collide between tests. Results are checked
 * in three places: the returned Result, userTokenStream together with subscribeUserState, and the
 * SDK_V5_PREFS shared preferences. The SDK writes those preferences asynchronously, which is why
 * the tests poll with waitFor.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.TestSdk.waitFor
import android.content.Context
import com.gizwits.smart.sdk.core.data.model.UserState
import com.gizwits.smart.sdk.core.data.model.UserToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    private lateinit var app: android.app.Application
    /**
     * A getter, so each use reads the manager of the current SDK start rather than one kept from
     * an earlier test.
     */
    private val users get() = GizSDKManager.userManager

    @Before
    fun setUp() {
        app = TestSdk.start()
    }

    @After
    fun tearDown() = TestSdk.stop()

    private fun newName() = "user" + UUID.randomUUID().toString().take(8)

    /**
     * The SDK's own preference file; the tests look at its token and userId keys.
     */
    private fun prefs() = app.getSharedPreferences("SDK_V5_PREFS", Context.MODE_PRIVATE)

    @Test
    fun initSdkRegistersAndSendsTheAppHeaders() = runBlocking {
        assertTrue(GizSDKManager.isRegistered())
        assertEquals(TestSdk.cloud.openApiInfo, GizSDKManager.configuration.serverInfo!!.openAPIInfo)
        assertTrue(users.registerWithAccount(newName(), "pw").isSuccess)

        // The stand-in checks X-Gizwits-Application-Auth against the app's secret.
        GizSDKManager.initSDK(TestSdk.configuration(appSecret = "00000000000000000000000000000000"))
        assertTrue(users.registerWithAccount(newName(), "pw").isFailure)
    }

    @Test
    fun registeringTheSameNameTwiceFails() = runBlocking {
        val name = newName()
        assertTrue(users.registerWithAccount(name, "pw").isSuccess)
        assertTrue(users.registerWithAccount(name, "other").isFailure)
    }

    @Test
    fun loginPublishesTheTokenAndTheLoggedState() = runBlocking {
        val name = newName()
        users.registerWithAccount(name, "pw").getOrThrow()
        // Collects each state emitted up to and including the first Logged one.
        val states = mutableListOf<UserState>()
        assertTrue(users.loginWithAccount(name, "pw").isSuccess)

        val token = users.userTokenStream.value!!
        assertEquals(TestSdk.cloud.userId(name), token.userId)
        assertTrue(TestSdk.cloud.isTokenValid(token.token))
        // The Logged state can be published after login returns, so the test waits up to five
        // seconds for it.
        val logged = withTimeout(5000) {
            users.subscribeUserState().first { states.add(it); it is UserState.Logged } as UserState.Logged
        }
        assertEquals(name, logged.userInfo.userName)
        assertFalse(logged.userInfo.isAnonymous)
    }

    @Test
    fun wrongPasswordFailsAndLeavesNoToken() = runBlocking {
        val name = newName()
        users.registerWithAccount(name, "pw").getOrThrow()
        assertTrue(users.loginWithAccount(name, "wrong").isFailure)
        assertNull(users.userTokenStream.value)
    }

    @Test
    fun anonymousLoginKeepsOneUidPerAndroidId() = runBlocking {
        // The anonymous account follows the ANDROID_ID that TestSdk sets. A second anonymous login
        // after logout therefore gets the same uid but a new token.
        users.loginByAnonymous().getOrThrow()
        val first = users.userTokenStream.value!!
        users.logout()
        users.loginByAnonymous().getOrThrow()
        val second = users.userTokenStream.value!!

        assertEquals(first.userId, second.userId)
        assertNotEquals(first.token, second.token)
        val logged = withTimeout(5000) { users.subscribeUserState().first { it is UserState.Logged } as UserState.Logged }
        assertTrue(logged.userInfo.isAnonymous)
    }

    @Test
    fun logoutClearsTheTokenDeletesStoredKeysAndRevokes() = runBlocking {
        val name = newName()
        users.registerWithAccount(name, "pw").getOrThrow()
        users.loginWithAccount(name, "pw").getOrThrow()
        val token = users.userTokenStream.value!!.token
        // The keys are stored after login returns. Waiting makes sure logout has stored keys to
        // delete.
        waitFor(5000) { prefs().contains("token") }

        assertTrue(users.logout().isSuccess)
        assertNull(users.userTokenStream.value)
        waitFor(5000) { !prefs().contains("token") && !prefs().contains("userId") }
        // Logout revokes the token in the cloud as well as dropping it locally.
        assertFalse(TestSdk.cloud.isTokenValid(token))
    }

    @Test
    fun authorizeDataIsStoredEncryptedAndRestoredOnInitialize() {
        users.updateAuthorizeData(UserToken("tok-123", "uid-456", null))
        waitFor(5000) { prefs().contains("userId") }
        // The token is stored encrypted, so its plain text never appears in the preferences, yet
        // getAuthorizeData returns it decrypted.
        assertFalse(prefs().getString("token", "")!!.contains("tok-123"))
        assertEquals("tok-123", users.getAuthorizeData()!!.token)

        // initialize with a new Job reloads userTokenStream from storage, as a fresh process
        // would.
        GizUserManagerImpl.initialize(Job())
        assertEquals(UserToken("tok-123", "uid-456", null).userId, users.userTokenStream.value!!.userId)
        assertEquals("tok-123", users.userTokenStream.value!!.token)
    }
}
