/*
 * Robolectric tests that boot the app through the androidx startup provider and MainActivity, then
 * check what startup leaves behind and drive the React Native modules it registers: sharing, view
 * capture, install permission and overlay permission. Promises and callbacks are replaced by
 * recorders, and JsPromise.settled idles the main looper until a promise answers, so asynchronous
 * module work is seen. The package manager, content providers and settings are shaped per test
 * through Robolectric shadows, and setUp clears FileProvider's cache before each test.
 */
package com.gizwits

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManagerModule
import com.gizwits.install.AndroidInstallModule
import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.lan.subscribeLanDeviceList
import org.devio.rn.splashscreen.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standin.keystore.AndroidKeyStoreProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Looked up on each access, so it always returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Records what JS would receive from a promise. */
    class JsPromise : Promise {
        // Null also means not yet answered, so a promise resolved with null would never count as
        // settled.
        var resolved: Any? = null
        // Keeps only the rejection code; the message is dropped.
        var rejected: String? = null
        override fun resolve(value: Any?) { resolved = value }
        override fun reject(code: String, message: String) { rejected = code }

        /** Runs the main looper until JS has its answer. */
        fun settled(): JsPromise {
            // Gives up after five seconds of wall-clock time, failing with "no answer".
            val end = System.currentTimeMillis() + 5000
            while (resolved == null && rejected == null) {
                check(System.currentTimeMillis() < end) { "no answer" }
                // Idling runs what was posted to the main looper; the sleep gives work on other
                // threads time to post its answer.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return this
        }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // FileProvider keeps the first test's app folders for the whole run.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The cast requires the test application to implement ReactApplication.
     */
    private fun reactContext(): ReactApplicationContext =
        (app as ReactApplication).reactNativeHost.getReactApplicationContext()

    /**
     * Starts the app as Android would: the startup provider runs the declared initializers first,
     * then setup() creates, starts and resumes MainActivity.
     */
    private fun start(): Activity {
        // InitializationProvider runs the manifest's androidx-startup initializers when it is
        // created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.bololo.app2.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startRunsInitializersShowsSplashCopiesAssetsAndMakesModules() {
        // A template the app already holds must survive startup: asset copying must not overwrite
        // it.
        val kept = File(app.filesDir, "GizwitsTemplates/pump/template.json").apply { parentFile!!.mkdirs(); writeText("mine") }

        val activity = start()

        assertTrue(SplashScreen.getDialog().isShowing)
        val flags = activity.window.decorView.systemUiVisibility
        // Masking keeps only the two layout flags, so the check passes when both are set, whatever
        // other flags the window has.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, flags and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // single() fails the test unless the productConfig assets hold exactly one product entry.
        val pk = app.assets.list("productConfig")!!.single()
        // Each listed host must get its own copy of that product's config under
        // productConfig/<host>/<product>.
        for (host in listOf("api.gizwits.com", "usapi.gizwits.com", "euapi.gizwits.com", "vendorapp.sdkhost.example", "app.vendor3.example", "qa-app.vendor3.example")) {
            assertTrue(host, File(app.filesDir, "productConfig/$host/$pk").exists())
        }
        assertEquals("mine", kept.readText())
        val catalyst = reactContext().catalystInstance
        // Each name must resolve to a native module registered in the running React instance.
        for (name in listOf("RNGizSDKManagerModule", "RNGizUserManagerModule", "RNGizDeviceManagerModule", "AndroidInstallModule", "DouyinShare", "ViewCapture", "PumpIsland")) {
            assertNotNull(name, catalyst.getNativeModule(name))
        }
        // The SDK's initializers ran: its LAN part is there.
        assertNotNull(GizSDKManager.subscribeLanDeviceList())
    }

    @Test
    fun restartRelaunchesTheApp() {
        val activity = start() as MainActivity
        // Robolectric records started intents rather than launching them, so the test reads the
        // intent restart produced.
        activity.restart()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // CLEAR_TOP makes the relaunch reuse the task's MainActivity and drop whatever lies above
        // it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun douyinIsFoundByItsPackageAndSharedTo() {
        start()
        val douyin = reactContext().catalystInstance.getNativeModule("DouyinShare") as DouyinShareModule
        val promise = JsPromise()
        // Read without settled(): the test expects the answer before the call returns; with no
        // target package installed it is false.
        douyin.isDouyinInstalled(promise)
        assertEquals(false, promise.resolved)

        installDouyin()
        val installed = JsPromise().also { douyin.isDouyinInstalled(it) }
        assertEquals(true, installed.resolved)

        val image = File(app.cacheDir, "view_capture_1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val published = JsPromise().also { douyin.publishImage("file://" + image.path, it) }.settled()
        assertEquals(null, published.rejected)
        // A successful share resolves with a map whose success entry is true.
        assertEquals(true, (published.resolved as com.facebook.react.bridge.ReadableNativeMap).toHashMap()["success"])
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.ss.android.ugc.aweme", sent.`package`)
        // The file is granted as a content URI under the app's fileprovider authority, not as the
        // raw path.
        assertTrue(sent.clipData!!.getItemAt(0).uri.toString().startsWith("content://com.bololo.app2.fileprovider/"))

        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        val publishedVideo = JsPromise().also { douyin.publishVideo("file://" + video.path, it) }.settled()
        assertEquals(true, (publishedVideo.resolved as com.facebook.react.bridge.ReadableNativeMap).toHashMap()["success"])
        assertEquals("video/*", shadowOf(app).nextStartedActivity.type)

        val missing = JsPromise().also { douyin.publishImage("file://" + File(app.cacheDir, "none.png").path, it) }.settled()
        // A path with no file behind it is rejected with FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", missing.rejected)
    }

    @Test
    fun douyinPublishIsRejectedWithoutActivityAppOrShareTaker() {
        val image = "file://" + File(app.cacheDir, "view_capture_2.png").apply { writeBytes(byteArrayOf(1)) }.path
        // A module built on a bare ReactApplicationContext has no current activity, so publishing
        // is rejected with ACTIVITY_NOT_FOUND.
        val noActivity = DouyinShareModule(ReactApplicationContext(app))
        assertEquals("ACTIVITY_NOT_FOUND", JsPromise().also { noActivity.publishImage(image, it) }.settled().rejected)

        start()
        val douyin = reactContext().catalystInstance.getNativeModule("DouyinShare") as DouyinShareModule
        // With an activity but no target package installed, the rejection is APP_NOT_INSTALLED.
        assertEquals("APP_NOT_INSTALLED", JsPromise().also { douyin.publishVideo(image, it) }.settled().rejected)

        // Installed, but nothing there takes the share Intent.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })
        // checkActivities(true) makes startActivity throw when no activity takes the intent, which
        // the module reports as PUBLISH_FAILED.
        shadowOf(app).checkActivities(true)
        assertEquals("PUBLISH_FAILED", JsPromise().also { douyin.publishImage(image, it) }.settled().rejected)
    }

    /** MediaStore as recent Android versions keep it: a copy whose name is taken is stored renamed. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Maps each inserted row id to the display name it was stored under.
         */
        private val names = mutableMapOf<Long, String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            var stored = name
            var copies = 0
            // A taken name gets a copy number before its dot: shot.png, then shot (1).png, then
            // shot (2).png.
            while (stored in names.values) stored = name.replace(".", " (${++copies}).")
            // Ids run 1, 2, 3 in insertion order, since the key is the size before the put plus
            // one.
            names[names.size + 1L] = stored
            // The stored bytes go to a real file in a folder under the public Pictures directory.
            val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bololo/$stored").apply { parentFile!!.mkdirs() }
            // registerOutputStream makes the resolver's openOutputStream on the returned URI write
            // into that file.
            return ContentUris.withAppendedId(uri, names.size.toLong()).also { shadowOf(context!!.contentResolver).registerOutputStream(it, copy.outputStream()) }
        }
        /**
         * Answers any query with the one stored name for the URI's id, whatever projection,
         * selection or order is asked.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[ContentUris.parseId(uri)])) }
        /**
         * update reports one changed row without storing anything.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun douyinSharesTheMediaStoreCopyOfAnImageOutsideTheProvidersPaths() {
        // Registered under the real MediaStore authority, so the module's inserts reach this fake.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        start()
        installDouyin()
        val douyin = reactContext().catalystInstance.getNativeModule("DouyinShare") as DouyinShareModule
        // Two images with the same name, from two app folders, are shared in turn.
        val shared = (1..2).map {
            val image = File(app.getExternalFilesDir("shots$it"), "shot.png").apply { writeBytes(byteArrayOf(it.toByte())) }
            assertEquals(null, JsPromise().also { p -> douyin.publishImage("file://" + image.path, p) }.settled().rejected)
            shadowOf(app).nextStartedActivity.clipData!!.getItemAt(0).uri.toString()
        }
        assertTrue(shared[0], shared[0].endsWith("/bololo/shot.png"))
        // The second image clashes with the first's stored name, so it is shared as its renamed
        // copy.
        assertTrue(shared[1], shared[1].endsWith("/bololo/shot (1).png"))
    }

    private fun installDouyin() {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })
        val share = ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.share.SystemShareActivity")
        packageManager.addOrUpdateActivity(ActivityInfo().apply { packageName = share.packageName; name = share.className; exported = true })
        packageManager.addIntentFilterForActivity(share, android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply {
            addDataType("image/*")
            addDataType("video/*")
        })
    }

    @Test
    fun captureViewSavesARootViewPngOrRejectsAnUnknownTag() {
        // Without a running React instance there is no UI manager to find the view with.
        assertEquals("UI_MANAGER_ERROR", JsPromise().also { ViewCaptureModule(ReactApplicationContext(app)).captureView(1, it) }.settled().rejected)
        start()
        val capture = reactContext().catalystInstance.getNativeModule("ViewCapture") as ViewCaptureModule
        // The UI manager must exist so the next rejection comes from the unknown tag, not from a
        // missing UI manager.
        assertNotNull(reactContext().getNativeModule(UIManagerModule::class.java))
        // Tag 99 names no view, so capture fails with CAPTURE_ERROR.
        val unknown = JsPromise().also { capture.captureView(99, it) }.settled()
        assertEquals("CAPTURE_ERROR", unknown.rejected)

        val saved = JsPromise().also { capture.captureView(1, it) }.settled()
        val uri = saved.resolved as String? ?: error("rejected ${saved.rejected}")
        assertTrue(uri, uri.startsWith("file://" + app.cacheDir.path + "/view_capture_") && File(uri.removePrefix("file://")).exists())
    }

    @Test
    fun installPermissionIsAnsweredOrItsPageOpened() {
        val install = AndroidInstallModule(ReactApplicationContext(app))
        val noActivity = mutableListOf<Any?>()
        install.hasInstallPermission(Callback { noActivity.addAll(it) })
        install.openInstallPermissionPage(Callback { noActivity.addAll(it) })
        // Without a current activity each callback gets that message as its only argument.
        assertEquals(listOf("fail to get current activity", "fail to get current activity"), noActivity)

        val activity = start()
        val registered = reactContext().catalystInstance.getNativeModule("AndroidInstallModule") as AndroidInstallModule
        val answer = mutableListOf<Any?>()
        registered.hasInstallPermission(Callback { answer.addAll(it) })
        // Answers come error first: a null error, then the permission flag, false by default.
        assertEquals(listOf(null, false), answer)
        val pageAnswer = mutableListOf<Any?>()
        registered.openInstallPermissionPage(Callback { pageAnswer.addAll(it) })
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.intent.action)
        assertEquals(200, page.requestCode)
        // The page answers when the user comes back from it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Handing back RESULT_CANCELED still yields true, so the answer follows the re-read
        // setting, not the result code.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, true), pageAnswer)
    }

    @Test
    fun overlayPermissionFollowsTheSetting() {
        start()
        val island = reactContext().catalystInstance.getNativeModule("PumpIsland") as PumpIslandModule
        ShadowSettings.setCanDrawOverlays(false)
        // Read without settled(): the answer is expected at once and follows the canDrawOverlays
        // setting set through ShadowSettings.
        assertEquals(false, JsPromise().also { island.hasOverlayPermission(it) }.resolved)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, JsPromise().also { island.hasOverlayPermission(it) }.resolved)
        assertFalse(app.packageName.isEmpty())
    }
}
