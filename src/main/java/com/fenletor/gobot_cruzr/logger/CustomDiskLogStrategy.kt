package com.fenletor.gobot_cruzr.logger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands each formatted line to the handler, which writes it on its own looper.
 */
class CustomDiskLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    /**
     * Appends each line to the day's log file in the app's logs folder.
     */
    class WriteLogHandler(context: Context, looper: Looper) : Handler(looper) {
        private val folder = File(context.filesDir, "logs")
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        private val logFile: File
            get() = File(folder, "log_${dateFormat.format(Date())}.csv")

        override fun handleMessage(msg: Message) {
            val line = msg.obj as? String ?: return
            try {
                folder.mkdirs()
                FileWriter(logFile, true).use { it.write(line) }
            } catch (e: IOException) {
                // A log line that can't be written is dropped; logging it would loop.
            }
        }
    }
}
