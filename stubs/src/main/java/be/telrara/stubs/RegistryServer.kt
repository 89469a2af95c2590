// Stand-in for the public seal registry (`/api/seals`), a server that can't be had here. It keeps
// the seals it is sent in memory and answers as SealPublisher expects; every reply comes from what
// it stored.
package be.telrara.stubs

import be.telrara.core.PublishRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/**
 * `POST /api/seals` stores a [PublishRequest]: 201, 409 when the seal is already there, 400 when
 * the body can't be read. `DELETE /api/seals/{sealId}` with the withdrawal code as bearer token
 * forgets the seal: 204, 403 for another code, 404 for an unknown seal.
 */
class RegistryServer(port: Int) {
    private val seals = ConcurrentHashMap<String, PublishRequest>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/seals") { exchange -> exchange.use { it.sendResponseHeaders(answer(it), -1) } }
        start()
    }

    /** The port it listens on, on 127.0.0.1. */
    val port: Int get() = server.address.port

    /** What was published under [sealId] and not withdrawn. */
    fun stored(sealId: String): PublishRequest? = seals[sealId]

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Int {
        val sealId = exchange.requestURI.path.removePrefix("/api/seals").trim('/')
        return when {
            exchange.requestMethod == "POST" && sealId.isEmpty() -> {
                val request = runCatching {
                    Json.decodeFromString(PublishRequest.serializer(), exchange.requestBody.readBytes().decodeToString())
                }.getOrNull() ?: return 400
                if (seals.putIfAbsent(request.seal.sealId, request) == null) 201 else 409
            }
            exchange.requestMethod == "DELETE" && sealId.isNotEmpty() -> {
                val stored = seals[sealId] ?: return 404
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer ${stored.withdrawalCode}") return 403
                seals.remove(sealId, stored)
                204
            }
            else -> 405
        }
    }

    companion object {
        /** Argument: the port (8317 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val registry = RegistryServer(args.getOrElse(0) { "8317" }.toInt())
            println("Registry stand-in at http://127.0.0.1:${registry.port}")
        }
    }
}
