// Stand-in for the app's web service, which can't be had here; built for the tests only. An HTTP
// server on loopback under /api, written from ReceiveShareActivity's calls, that keeps each user's
// items in memory. The users with their tokens, and the item limit, are given when it starts,
// since login lives on the Flutter side.
package stubs

import com.alpha.pinbox.Item
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApiServer(private val tokens: Map<String, String>, private val limit: Int) {
    /** Items by user id, then by item id. */
    val items = mutableMapOf<String, MutableMap<Int, Item>>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://${server.address.hostString}:${server.address.port}/api"

    fun start() = apply {
        server.createContext("/api/user/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/user/").split("/")
        val uid = path[0]
        if (tokens[uid] == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer ${tokens[uid]}") {
            return reply(exchange, 401)
        }
        val mine = items.getOrPut(uid) { mutableMapOf() }
        val body = exchange.requestBody.readBytes().decodeToString()
        val fields = if (body.isBlank()) emptyMap()
            else Json.parseToJsonElement(body).jsonObject.mapValues { it.value.jsonPrimitive.content }
        when ("${exchange.requestMethod} ${path.getOrNull(1)} ${path.size}") {
            "POST website 2", "POST text 2" -> {
                if (mine.size >= limit) return reply(exchange, 403)
                val item = Item(collection_id = null, id = nextId++, item_type = path[1], tags = listOf(), view = 0,
                    url = fields["url"] ?: "", title = fields["title"] ?: "", content = fields["content"] ?: "")
                mine[item.id] = item
                reply(exchange, 201, Json.encodeToString(item))
            }
            "PUT store 3", "PUT text 3" -> {
                val item = path[2].toIntOrNull()?.let { mine[it] } ?: return reply(exchange, 404)
                if (path[1] == "store") {
                    item.brief = fields["brief"] ?: ""
                    item.note = fields["note"] ?: ""
                    item.link = fields["link"] ?: ""
                } else {
                    item.content = fields["content"] ?: ""
                }
                reply(exchange, 204)
            }
            "DELETE store 2" -> {
                // Fuel sends a list parameter as storeIds[]=1&storeIds[]=2.
                val ids = exchange.requestURI.query.orEmpty().split("&").map { it.split("=", limit = 2) }
                    .filter { it[0].removeSuffix("[]") == "storeIds" }.map { it.getOrNull(1)?.toIntOrNull() }
                if (ids.isEmpty() || ids.any { it !in mine }) return reply(exchange, 404)
                ids.forEach { mine.remove(it) }
                reply(exchange, 204)
            }
            else -> reply(exchange, 404)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String? = null) {
        val bytes = json?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
