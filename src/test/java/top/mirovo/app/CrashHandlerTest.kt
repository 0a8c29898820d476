/*
 * Checks that the default uncaught-exception handler, installed by the application, writes exactly
 * one new crash file naming the thread and the root cause. It also checks that an internal crash
 * file holds the exception message.
 */
package top.mirovo.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    /** PVApplication installs the handler; an uncaught exception leaves a report in both places. */
    @Test fun uncaughtExceptionWritesTheCrashReport() {
        val before = CrashHandler.allCrashFiles().size
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val t = Thread({}, "worker-7")
        // runCatching stops anything the handler throws from ending the test before the files are
        // checked.
        runCatching { handler.uncaughtException(t, IllegalStateException("boom", RuntimeException("root"))) }
        val files = CrashHandler.allCrashFiles()
        assertEquals(before + 1, files.size)
        val text = files.first().readText()
        assertTrue(text.contains("Thread: worker-7") && text.contains("Cause: java.lang.RuntimeException: root"))
        val internal = CrashHandler.lastInternalCrashFile(ApplicationProvider.getApplicationContext())!!
        assertTrue(internal.readText().contains("boom"))
    }
}
