// Stand-in for the restaurant's web service, the app's back end (webservice/RestfulService.kt),
// which can't be had here. It serves a folder:
//   GET  /api/devices/{id}  -> api/devices/{id}.json (a DeviceInformation); for an id it doesn't
//                              hold, 200 with the JSON null (what the app takes as unregistered)
//   GET  /<path>            -> the file at <path>, with its Content-Length (the path as sent:
//                              an encoded slash names no folder)
//   POST /api/locations     -> a LocationResponse computed from the posted titles against the
//                              locations the folder holds in locations.json
// Usage: RestaurantWebService <port> <folder>
package com.fenletor.webservice

import com.fenletor.gobot_cruzr.model.LocationModel
import com.fenletor.gobot_cruzr.model.LocationResponse
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class RestaurantWebService(port: Int, folder: File) {
    private val root = folder.canonicalFile
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                when {
                    it.requestMethod == "POST" && it.requestURI.path == "/api/locations" -> postLocations(it)
                    it.requestMethod == "GET" && it.requestURI.path.startsWith("/api/devices/") -> sendDevice(it)
                    it.requestMethod == "GET" -> sendFile(it, it.requestURI.rawPath)
                    else -> it.sendResponseHeaders(405, -1)
                }
            }
        }
    }

    val port: Int
        get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun sendFile(exchange: HttpExchange, path: String) {
        val file = File(root, path).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
    }

    private fun sendDevice(exchange: HttpExchange) {
        val path = "api/devices/" + exchange.requestURI.path.removePrefix("/api/devices/") + ".json"
        if (File(root, path).isFile) return sendFile(exchange, path)
        sendJson(exchange, "null")
    }

    private fun sendJson(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun postLocations(exchange: HttpExchange) {
        val posted = gson.fromJson(exchange.requestBody.reader(), LocationModel::class.java).locations.distinct()
        val held = File(root, "locations.json").takeIf { it.isFile }
            ?.let { gson.fromJson(it.readText(), Array<String>::class.java).toSet() } ?: emptySet()
        val added = posted.count { it in held }
        sendJson(exchange, gson.toJson(LocationResponse(posted.size, posted.size - added, added)))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val service = RestaurantWebService(args[0].toInt(), File(args[1])).start()
            println("Restaurant web service on http://127.0.0.1:${service.port}/ over ${args[1]}")
        }
    }
}
