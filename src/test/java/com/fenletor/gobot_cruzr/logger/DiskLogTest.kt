package com.fenletor.gobot_cruzr.logger

import com.fenletor.gobot_cruzr.AppTest
import com.orhanobut.logger.Logger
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

    @Test
    fun everyLoggerCallIsAppendedAsOneCsvLine() {
        val log = File(app.filesDir, "logs/log_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.csv")
        Logger.i("Table %s is ready", "5")
        Logger.e("Box said \"T\",\nthen stopped")
        idleUntil { log.isFile && log.readText().contains("then stopped") }

        val (info, error) = log.readLines().takeLast(2)
        assertTrue(info, Regex("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\",\"INFO\",\"[^\"]*\",\"Table 5 is ready\"").matches(info))
        assertTrue(error, error.startsWith("\"") && error.contains("\"ERROR\","))
        assertTrue(error, error.endsWith(",\"Box said \"\"T\"\", then stopped\""))
        assertTrue(log.readLines().first().contains("App has launched"))
    }
}
