/*
 * Stand-in for the Solraren symbols API, which can't be reached here: the OAuth token endpoint and
 * the mapping upload endpoint that OauthHelper and FileUploadHelper call, on the JDK's HTTP server.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

class SolrarenApiStub(
    port: Int,
    private val clientId: String,
    private val clientSecret: String,
    private val projectId: Int,
    private val uploadsDir: File,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        uploadsDir.mkdirs()
        server.createContext("/v1/oauth/token") { exchange -> exchange.use { token(it) } }
        server.createContext("/v1/android-symbols/") { exchange -> exchange.use { upload(it) } }
    }

    fun start(): SolrarenApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun token(exchange: HttpExchange) {
        val request = runCatching {
            JsonSlurper().parseText(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) as Map<*, *>
        }.getOrNull()
        if (exchange.requestMethod != "POST" || request == null ||
            request["client_id"] != clientId || request["client_secret"] != clientSecret ||
            request["project_id"] != projectId || request["grant_type"] != "client_credentials"
        ) {
            return reply(exchange, 401, JsonOutput.toJson(mapOf("error" to "invalid_client")))
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        reply(exchange, 200, JsonOutput.toJson(mapOf("access_token" to token, "endpoint" to url, "expires_in" to 3600)))
    }

    private fun upload(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (exchange.requestMethod != "POST" || tokens.none { auth == "Bearer $it" }) {
            return reply(exchange, 401, JsonOutput.toJson(mapOf("error" to "unauthorized")))
        }
        val id = exchange.requestURI.path.removePrefix("/v1/android-symbols/")
        val file = File(uploadsDir, "$id.txt")
        if (file.exists()) return reply(exchange, 409, "")
        file.writeBytes(GZIPInputStream(exchange.requestBody).use { it.readBytes() })
        println("Stored ${file.path}")
        reply(exchange, 200, "")
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/** Usage: `<port> <client id> <client secret> <project id> <uploads folder>` */
fun main(args: Array<String>) {
    val stub = SolrarenApiStub(args[0].toInt(), args[1], args[2], args[3].toInt(), File(args[4])).start()
    println("Solraren API stand-in listening on ${stub.url}, storing uploads in ${File(args[4]).absolutePath}")
}
