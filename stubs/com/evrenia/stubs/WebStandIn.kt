/*
 * Stand-in for the web servers the app calls, which don't exist here: the update server
 * (UpdateChecker's version.json and the APK, served from a folder) and the error-report relay
 * (ErrorReporter's POST /report, each report kept as a file in a mailbox folder, in place of the
 * e-mail it would send). Listens on 127.0.0.1 only; the system properties evrenia.versionUrl and
 * evrenia.relayUrl point the app at it.
 */
package com.evrenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.yaml.snakeyaml.Yaml

class WebStandIn(private val root: File, private val mailbox: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when (ex.requestMethod) {
            "POST" -> {
                val report = try {
                    Yaml().load<Any?>(ex.requestBody.readBytes().toString(Charsets.UTF_8)) as? Map<*, *>
                } catch (_: Exception) { null }
                if (path != "/report" || report?.get("subject") !is String || report["body"] !is String) {
                    return ex.sendResponseHeaders(400, -1)
                }
                mailbox.mkdirs()
                synchronized(this) {
                    File(mailbox, "report-${mailbox.list()!!.size + 1}.txt")
                        .writeText("Subject: ${report["subject"]}\n\n${report["body"]}")
                }
                ex.sendResponseHeaders(202, -1)
            }
            "GET" -> {
                val file = File(root, path.removePrefix("/"))
                if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
                    return ex.sendResponseHeaders(404, -1)
                }
                ex.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(ex.responseBody) }
            }
            else -> ex.sendResponseHeaders(405, -1)
        }
    }
}
