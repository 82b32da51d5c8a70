// Stand-in for the wallpaper server, on loopback: GET /wallpapers?page=P&size=N gives page P
// (from 1) of the video files in its data folder as a JSON array of {"url"}, and /videos/NAME the
// file itself. An empty array says there are no more.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class WallpaperServer(private val folder: File) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/wallpapers") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val size = query["size"]?.toIntOrNull() ?: 10
            val page = query["page"]?.toIntOrNull() ?: 1
            val names = folder.list().orEmpty().sorted().drop((page - 1) * size).take(size)
            reply(exchange, names.joinToString(",", "[", "]") { "{\"url\":\"$url/videos/$it\"}" }.toByteArray())
        }
        http.createContext("/videos/") { exchange ->
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                reply(exchange, file.readBytes())
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
    }

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)
}
