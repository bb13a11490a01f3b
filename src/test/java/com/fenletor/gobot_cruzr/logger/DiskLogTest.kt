/*
 * Checks that Logger calls are written as one CSV line each to a daily log file under the app's
 * files directory. It also checks that the app's uncaught-exception hook writes a crash entry and
 * then passes the throwable on to the previously installed default handler. Each test reads the
 * file only after idleUntil sees the expected text in it, so the write is not assumed to finish
 * within the logging call.
 */
package com.fenletor.gobot_cruzr.logger

import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.orhanobut.logger.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DiskLogTest : AppTest() {

    /**
     * Rebuilt on every read from today's date in yyyy-MM-dd form, so a run that crosses midnight
     * would look at a different file.
     */
    private val log: File
        get() = File(app.filesDir, "logs/log_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.csv")

    @Test
    fun everyLoggerCallIsAppendedAsOneCsvLine() {
        Logger.i("Table %s is ready", "5")
        Logger.e("Box said \"T\",\nthen stopped")
        idleUntil { log.isFile && log.readText().contains("then stopped") }

        // takeLast(2) assumes these two calls wrote the last two lines. The file's first line is
        // still expected to be the launch entry.
        val (info, error) = log.readLines().takeLast(2)
        // Four quoted fields: a timestamp to milliseconds, the level, a third field of any
        // quote-free text, and the message with %s filled in.
        assertTrue(info, Regex("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\",\"INFO\",\"[^\"]*\",\"Table 5 is ready\"").matches(info))
        assertTrue(error, error.startsWith("\"") && error.contains("\"ERROR\","))
        // The quotes in the message must come out doubled and the newline as a space, which keeps
        // the entry on a single CSV line.
        assertTrue(error, error.endsWith(",\"Box said \"\"T\"\", then stopped\""))
        assertTrue(log.readLines().first().contains("App has launched"))
    }

    @Test
    fun aCrashIsLoggedAndHandedOnToTheHandlerBefore() {
        val handedOn = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The finally block restores the real handler, so later tests are not left with this
        // recording lambda.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        val crash = IllegalStateException("boom")
        try {
            GoBotCruzr().uncaughtException(Thread.currentThread(), crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf(crash), handedOn)
        idleUntil { log.isFile && log.readText().contains("CRASH LOG") }
    }
}
