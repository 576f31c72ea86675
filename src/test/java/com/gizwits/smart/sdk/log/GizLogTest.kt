/*
 * Checks that GizLog.initializeTimber writes log lines to a file under the app's filesDir. Calling
 * it twice, first in debug and then in non-debug mode, must not double the lines. Error lines must
 * carry " E/" and the exception's stack trace.
 */
package com.gizwits.smart.sdk.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GizLogTest {

    @Test
    fun logLinesGoToTheFileInAppStorageOncePlantedTwice() {
        val context = RuntimeEnvironment.getApplication()
        GizLog.initializeTimber(isDebug = true, context)
        GizLog.initializeTimber(isDebug = false, context)

        GizLog.logger.i("device %s online", "AB12")
        GizLog.logger.e(IllegalStateException("boom"), "send failed")

        // logFile is set by initializeTimber, so it is non-null here.
        val file = GizLog.logFile!!
        assertTrue(file.path.startsWith(context.filesDir.path + File.separator))
        val lines = file.readLines()
        // Planted again, not twice: one line per call.
        assertEquals(1, lines.count { it.contains("device AB12 online") })
        assertTrue(lines.any { it.contains(" E/") && it.contains("send failed") })
        // The thrown exception's class and message reach the file, not only the message "send
        // failed".
        assertTrue(file.readText().contains("IllegalStateException: boom"))
    }
}
