package net.telvetra.client.data

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves [dir] over plain HTTP on 127.0.0.1, as the data CDN would; a missing file is a 404. */
internal fun serveFolder(dir: File): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val file = File(dir, ex.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

internal val HttpServer.baseUrl: String get() = "http://127.0.0.1:${address.port}"
