/*
 * Keeps the current link in the volatile socket field, which decides which reader still counts.
 * connect creates and opens a socket on a pool thread, reports the result, and then the same
 * thread stays in read until its socket is replaced, closed or fails. disconnect closes and clears
 * the field; a reader whose socket is no longer current ends without reporting an error. write
 * uses the current socket on the caller's thread.
 */
package com.fenletor.gobot_cruzr.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bluetooth classic serial link to the power box. It connects and reads off the main thread, and
 * hands each report the box sends, one line without its CR LF, to the listener.
 */
class SerialSocket {

    /**
     * Called on pool threads. onSerialRead gets one line, never empty, without its CR or LF.
     */
    interface SerialListener {
        fun onSerialConnect()
        fun onSerialConnectError(e: Exception)
        fun onSerialRead(data: ByteArray)
        fun onSerialIoError(e: Exception)
    }

    companion object {
        // Serial Port Profile
        private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    // A read that a closed socket leaves blocked must not hold up the next connect.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Written by pool threads and by any caller of disconnect.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    /**
     * Returns at once; the outcome arrives through the listener.
     */
    fun connect(context: Context, listener: SerialListener, device: BluetoothDevice) {
        executor.execute {
            val newSocket: BluetoothSocket
            try {
                newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                // Stored before connect() so that a disconnect during connecting closes this
                // socket.
                socket = newSocket
                newSocket.connect()
            } catch (e: Exception) {
                disconnect()
                listener.onSerialConnectError(e)
                return@execute
            }
            listener.onSerialConnect()
            // This pool thread stays in read for the life of the link.
            read(listener, newSocket)
        }
    }

    private fun read(listener: SerialListener, current: BluetoothSocket) {
        val line = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        try {
            val input = current.inputStream
            // The loop ends once another connect or disconnect has replaced the socket.
            while (socket === current) {
                val length = input.read(buffer)
                if (length < 0) throw IOException("Connection closed")
                for (i in 0 until length) {
                    val byte = buffer[i]
                    // "OK\r\n" yields one "OK"; the LF after a CR ends an empty line, which is
                    // skipped.
                    if (byte == '\r'.code.toByte() || byte == '\n'.code.toByte()) {
                        if (line.size() > 0) listener.onSerialRead(line.toByteArray())
                        line.reset()
                    } else {
                        line.write(byte.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            // If the socket is no longer current, the failure came from disconnect and is not
            // reported.
            if (socket === current) {
                disconnect()
                listener.onSerialIoError(e)
            }
        }
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        val current = socket ?: throw IOException("Not connected")
        current.outputStream.write(data)
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (ignored: IOException) {
        }
        socket = null
    }

    /**
     * Interrupts any reader and takes no more connects.
     */
    fun shutdownExecutors() {
        executor.shutdownNow()
    }
}
