/*
 * Copies the receiving stream into a file in directory, creating the directory first. It returns
 * that file, or null when an IOException occurs, for example when mkdirs fails and opening the
 * file then throws. The finally block closes both the input stream and the output, so the stream
 * cannot be read again after the call.
 */
package com.fenletor.gobot_cruzr.other

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

fun InputStream.writeToDisk(directory: File, fileName: String): File? {
    return try {
        if (!directory.exists()) directory.mkdirs()
        val file = File(directory, fileName)
        var output: OutputStream? = null
        try {
            val buffer = ByteArray(4 * 1024) // 4k buffer
            output = FileOutputStream(file)
            var bytes = read(buffer)
            // read returns the number of bytes it filled, or -1 at end of stream, and -1 ends the
            // loop.
            while (bytes != -1) {
                output.write(buffer, 0, bytes)
                bytes = read(buffer)
            }
            output.flush()
        } catch (e: IOException) {
            return null
        } finally {
            close()
            output?.close()
        }
        file
    } catch (e: IOException) {
        null
    }
}
