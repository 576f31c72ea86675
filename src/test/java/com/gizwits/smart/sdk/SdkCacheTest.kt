/*
 * Tests the cache of product data-point configurations, cache cleaning, and the feedback upload.
 * getProductDataPointConfig fetches from the cloud, writes the text to
 * productConfig/<openApiInfo>/<productKey>.json under the app's files dir, and keeps it in memory;
 * later calls answer from memory. A file eight days old is still returned, then rewritten from the
 * cloud in the background. cleanCache deletes the productConfig directory and the log file, and
 * feedback sends a user report plus the log as an attachment.
 */
package com.gizwits.smart.sdk

import com.gizwits.smart.sdk.TestSdk.waitFor
import com.gizwits.smart.sdk.log.GizLog
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkCacheTest {
    private lateinit var app: android.app.Application

    @Before
    fun setUp() {
        app = TestSdk.start()
    }

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * The path includes the server info, so each server's configurations sit in their own folder.
     */
    private fun configFile() =
        File(app.filesDir, "productConfig/${TestSdk.cloud.openApiInfo}/${TestSdk.PRODUCT_KEY}.json")

    @Test
    fun productConfigIsFetchedThenKeptInAFileAndMemory() = runBlocking {
        // Without a file the SDK must fetch from the cloud, and the next assertion sees the
        // fetched text written to disk.
        configFile().delete()
        assertEquals(TestSdk.dataPointConfig, GizSDKManager.getProductDataPointConfig(TestSdk.PRODUCT_KEY))
        assertEquals(TestSdk.dataPointConfig, configFile().readText())

        // Held in memory now: a changed file is not read again.
        configFile().writeText("{}")
        assertEquals(TestSdk.dataPointConfig, GizSDKManager.getProductDataPointConfig(TestSdk.PRODUCT_KEY))
        // A null product key yields null rather than an error.
        assertNull(GizSDKManager.getProductDataPointConfig(null))
    }

    @Test
    fun aStaleConfigFileIsServedAndRewritten() = runBlocking {
        configFile().parentFile!!.mkdirs()
        configFile().writeText("{\"name\":\"old\"}")
        // Backdating the file by eight days makes the cache treat it as stale.
        configFile().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        // initSDK starts a fresh memory cache.
        GizSDKManager.initSDK(TestSdk.configuration())

        // The stale text is returned at once.
        assertEquals("{\"name\":\"old\"}", GizSDKManager.getProductDataPointConfig(TestSdk.PRODUCT_KEY))
        // The rewrite happens after the call returns, so the test polls for it.
        waitFor(5000) { configFile().readText() == TestSdk.dataPointConfig }
    }

    @Test
    fun cleanCacheRemovesProductConfigsAndLogFiles() = runBlocking {
        // These two calls make sure a configuration file and a log file both exist, so cleaning
        // has something to remove.
        GizSDKManager.getProductDataPointConfig(TestSdk.PRODUCT_KEY)
        GizLog.logger.i("something to keep")
        assertTrue(configFile().exists() && GizLog.logFile!!.exists())

        assertTrue(GizSDKManager.cleanCache().isSuccess)

        assertFalse(File(app.filesDir, "productConfig").exists())
        // The lines logged after cleaning start a new file.
        assertFalse(GizLog.logFile!!.readText().contains("something to keep"))
    }

    @Test
    fun feedbackReachesTheErrorReportReceiverWithTheLog() = runBlocking {
        GizLog.logger.i("line for the feedback log")
        // Earlier reports are dropped, so the items found below can only come from this feedback
        // call.
        TestSdk.cloud.reports.clear()

        assertTrue(GizSDKManager.feedback(true, "me@example.com", "pump stops").isSuccess)

        val items = TestSdk.cloud.reports
        // Each report item has a header type. The user report's payload is JSON holding the name
        // and comments given to feedback.
        val feedback = items.first { it.header.get("type").asString == "user_report" }
        val body = JsonParser.parseString(String(feedback.payload)).asJsonObject
        assertEquals("me@example.com", body.get("name").asString)
        assertEquals("pump stops", body.get("comments").asString)
        val attachment = items.first { it.header.get("type").asString == "attachment" }
        assertTrue(String(attachment.payload).contains("line for the feedback log"))
    }
}
