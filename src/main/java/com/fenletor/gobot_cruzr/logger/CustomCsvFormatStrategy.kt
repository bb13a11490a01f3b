package com.fenletor.gobot_cruzr.logger

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns each log call into one CSV line: time, level, tag, message.
 */
class CustomCsvFormatStrategy(private val logStrategy: LogStrategy) : FormatStrategy {

    private val levels = mapOf(2 to "VERBOSE", 3 to "DEBUG", 4 to "INFO", 5 to "WARN", 6 to "ERROR", 7 to "ASSERT")

    override fun log(priority: Int, tag: String?, message: String) {
        // A formatter a call: log calls come from any thread.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val fields = listOf(time, levels[priority] ?: priority.toString(), tag ?: "", message)
        logStrategy.log(priority, tag, fields.joinToString(",") { csvField(it) } + "\n")
    }

    // Line breaks become spaces so that one call stays one line; quotes are doubled.
    private fun csvField(value: String): String =
        "\"" + value.replace(Regex("\\r?\\n"), " ").replace("\"", "\"\"") + "\""
}
