/*
 * Robolectric tests of the floating pump overlay, driven through the PumpIsland native module that
 * the app's React Native host builds for MainActivity. setUp clears the overlay manager's
 * singleton, installs a keystore provider, routes every event sent to JS into events, runs the
 * androidx startup provider, launches MainActivity and grants the overlay permission; tearDown
 * swaps the event sink for a no-op. A typical test prepares a session, pauses the activity so the
 * overlay appears, advances the main looper with idle, and reads the overlay's views from the
 * shadow window manager. Presses that no transport takes come back to JS as events, which
 * fallbackEvent polls for and then clears.
 */
package com.gizwits

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.keystore.AndroidKeyStoreProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PumpIslandTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var island: PumpIslandModule
    /**
     * Each event is paired with its payload as a plain map, or null when the payload is not a
     * native map; the list copes with appends from the emitter while a test reads it.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    @Before
    fun setUp() {
        // The overlay keeps its first context and lifecycle registration: a new one for each app.
        PumpIslandOverlayManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Installed before the app's startup and the activity, which come next.
        AndroidKeyStoreProvider.install()
        // Set before the activity is built, so events sent while the app starts are recorded as
        // well.
        ReactNativeHost.setJsSide(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            events.add(name to (data as? ReadableNativeMap)?.toHashMap())
        })
        // Runs the androidx InitializationProvider under the app's authority, so its startup
        // initializers run as they would when the app launches.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bololo.app2.androidx-startup")
        // setup() takes the activity through create, start and resume, so each test starts in the
        // foreground and pauses it to leave the app.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Taken from the app's own catalyst instance, so the tests drive the same module instance
        // the app uses.
        island = (app as ReactApplication).reactNativeHost.getReactApplicationContext().catalystInstance.getNativeModule("PumpIsland") as PumpIslandModule
        // Granted by default; noIslandWithoutPermissionActiveSessionOrPower revokes it for its
        // first case.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() = ReactNativeHost.setJsSide { _, _ -> }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filter { it is PumpIslandDragLayout }

    /**
     * idleFor moves the main looper's clock forward by millis and runs every task that falls due
     * in that time; the default is 200 ms.
     */
    private fun idle(millis: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the call with a new promise and returns what it resolved with.
     */
    private fun answer(call: (AppTest.JsPromise) -> Unit) = AppTest.JsPromise().also(call).resolved

    /** A running session, in manager terms: id, legacy id, name, power, start, active, type, mac, key, url, app key, token, work s, mode, level. */
    private fun prepare(power: Boolean = true, active: Boolean = true, deviceId: String = "not-registered", mode: Int = 2, level: Int = 300) =
        island.prepareSession(deviceId, "app-1", "pump", power, true, active, "BLE", "AABB", "pk", "", "", "", 65, mode, level)

    /** Waits for the event JS gets when no transport took the overlay's command. */
    @Suppress("UNCHECKED_CAST")
    private fun fallbackEvent(name: String): Map<String, Any?> {
        // Polls for at most 10 s, moving the looper clock 50 ms and sleeping 20 ms each round;
        // check throws "no event" once the time is up.
        val end = System.currentTimeMillis() + 10000
        while (events.none { it.first == name }) {
            check(System.currentTimeMillis() < end) { "no event" }
            idle(50)
            Thread.sleep(20)
        }
        // Returns the first matching event's payload, then clears every recorded event, so the
        // next call only sees later presses.
        return (events.first { it.first == name }.second as Map<String, Any?>).also { events.clear() }
    }

    @Test
    fun pausedSessionShowsTheIslandAndResumeRemovesIt() {
        prepare()
        controller.pause()
        // Nothing shows 100 ms after pausing, but one overlay does after another 50 ms, so it
        // appears between 100 and 150 ms of looper time after the pause.
        idle(100)
        assertTrue(overlays().isEmpty())
        idle(50)
        val window = overlays().single()
        // 65 s of work shows as minutes and seconds: 65 = 1 × 60 + 5, so "01:05".
        assertEquals("01:05", window.findViewById<TextView>(R.id.pump_island_time)!!.text.toString())
        // Raw level 300 reads as level 3; in the state-update test, 700 reads as 7.
        assertEquals("3 lv", window.findViewById<TextView>(R.id.pump_island_level_text)!!.text.toString())
        // Pausing with an overlay also starts the keep-alive service, and resuming stops it again.
        assertEquals(PumpIslandKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        controller.resume()
        idle()
        assertTrue(overlays().isEmpty())
        assertEquals(PumpIslandKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun noIslandWithoutPermissionActiveSessionOrPower() {
        ShadowSettings.setCanDrawOverlays(false)
        prepare()
        controller.pause()
        idle()
        assertTrue(overlays().isEmpty())
        // Resuming between cases makes the next pause a fresh change to the background.
        controller.resume()

        ShadowSettings.setCanDrawOverlays(true)
        prepare(active = false)
        controller.pause()
        idle()
        assertTrue(overlays().isEmpty())
        controller.resume()

        prepare(power = false)
        controller.pause()
        idle()
        // Each of the three conditions alone keeps the overlay away: no permission, an inactive
        // session, or power off.
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun showHideAndShowNow() {
        // The promise resolves true once show has taken the session.
        assertEquals(true, answer { island.show("pump", true, "AABB", it) })
        controller.pause()
        idle()
        assertEquals(1, overlays().size)
        // hide removes a shown overlay while the app is still paused.
        assertEquals(true, answer { island.hide(it) })
        idle()
        assertTrue(overlays().isEmpty())

        controller.resume()
        assertEquals(true, answer { island.show("pump", true, "AABB", it) })
        // While the activity is resumed, showOverlayNow brings the overlay up without a pause.
        island.showOverlayNow(AppTest.JsPromise())
        idle()
        assertEquals(1, overlays().size)
    }

    @Test
    fun stateUpdatesRefreshTheIslandAndPowerOffRemovesIt() {
        prepare()
        controller.pause()
        idle()
        // 125 s is 2 × 60 + 5, shown as "02:05", and raw level 700 shows as "7 lv".
        val update = Arguments.createMap().apply { putInt("workTimeSeconds", 125); putInt("levelRaw", 700) }
        assertEquals(true, answer { island.updateState(update, it) })
        idle()
        assertEquals("02:05", overlays().single().findViewById<TextView>(R.id.pump_island_time)!!.text.toString())
        assertEquals("7 lv", overlays().single().findViewById<TextView>(R.id.pump_island_level_text)!!.text.toString())

        // An update with power set to false removes the overlay.
        assertEquals(true, answer { island.update("pump", false, true, 10, 0, 1, it) })
        idle()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun overlaySettingsOpenForTheApp() {
        island.openOverlaySettings()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
        // FLAG_ACTIVITY_NEW_TASK must be set, as the test checks for this activity start from the
        // application context.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun startAndModeButtonsFallBackToJsWhenNoTransportAnswers() {
        prepare(mode = 3)
        controller.pause()
        idle()
        // With the session already started, pressing play asks for startStatus false.
        overlays().single().findViewById<View>(R.id.pump_island_play_btn)!!.performClick()
        val event = fallbackEvent("PumpIslandStartPress")
        assertEquals(false, event["startStatus"])
        assertEquals(true, event["fromOverlay"])
        // "not-registered" is the prepared id that no transport knows, which is why the press
        // comes back to JS as an event.
        assertEquals("not-registered", event["sdkDeviceId"])

        // The mode cycles 1 → 2 → 3 → 1.
        overlays().single().findViewById<View>(R.id.pump_island_mode_btn)!!.performClick()
        // Mode 3 wraps to 1; numbers arrive from the native map as Doubles, hence 1.0.
        assertEquals(1.0, fallbackEvent("PumpIslandModePress")["workMode"])
    }

    @Test
    fun levelStepsLandOnWholeLevelsUnderTheModesCap() {
        prepare(level = 450)
        controller.pause()
        idle()
        val plus = overlays().single().findViewById<View>(R.id.pump_island_level_plus)!!
        plus.performClick()
        // Levels are multiples of 100, and a step up from 450 stops at the next whole level, 500,
        // not at 550.
        assertEquals(500.0, fallbackEvent("PumpIslandLevelPress")["levelRaw"])

        // From below the first level any step up lands on it.
        prepare(level = 40)
        idle()
        plus.performClick()
        // From 40 the step lands on the first level, 100.
        assertEquals(100.0, fallbackEvent("PumpIslandLevelPress")["levelRaw"])

        // Mode 4 stops at level 9.
        prepare(mode = 4, level = 900)
        idle()
        // At level 9 in mode 4 the plus button is disabled, and a click on it sends no event.
        assertFalse(plus.isEnabled)
        plus.performClick()
        idle()
        assertTrue(events.none { it.first == "PumpIslandLevelPress" })
    }

    @Test
    fun draggingToAnEdgeDocksTheSidebarAndTappingItExpands() {
        prepare()
        controller.pause()
        // 500 ms lets the overlay appear and settle before it is dragged.
        idle(500)
        val root = overlays().single()
        val width = app.resources.displayMetrics.widthPixels.toFloat()
        // Down at the middle of the screen, a move to a quarter of its width, then release at x =
        // 1, next to the left edge.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to width / 2, MotionEvent.ACTION_MOVE to width / 4, MotionEvent.ACTION_UP to 1f)) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200f, 0))
        }
        // 1000 ms lets the docking finish before the stored state is read.
        idle(1000)
        // The overlay keeps its dock state in the "pump_island_overlay" preferences: collapsed and
        // dock_left.
        val prefs = app.getSharedPreferences("pump_island_overlay", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("collapsed", false))
        assertTrue(prefs.getBoolean("dock_left", false))
        val sidebar = root.findViewById<View>(R.id.pump_island_sidebar)!!
        assertEquals(View.VISIBLE, sidebar.visibility)

        // Tapping the docked sidebar expands it again: collapsed turns false and the panel shows.
        sidebar.performClick()
        idle(1000)
        assertFalse(prefs.getBoolean("collapsed", true))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.pump_island_panel)!!.visibility)
    }

    @Test
    fun tappingThePanelOpensTheApp() {
        prepare()
        controller.pause()
        idle(500)
        // A tap on the panel starts MainActivity, bringing the app back.
        overlays().single().findViewById<View>(R.id.pump_island_panel)!!.performClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
    }

    @Test
    fun keepAliveServiceRunsInTheForeground() {
        val service = Robolectric.buildService(PumpIslandKeepAliveService::class.java).create().get()
        // START_STICKY asks the system to restart the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent(app, PumpIslandKeepAliveService::class.java), 0, 1))
        // The id under which the service posts its foreground notification.
        assertEquals(91001, shadowOf(service).lastForegroundNotificationId)
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("pump_island_keepalive", notification.channelId)
        // Once started, the service keeps running instead of stopping itself.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
