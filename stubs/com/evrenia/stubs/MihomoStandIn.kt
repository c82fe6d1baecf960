/*
 * Stand-in for the mihomo core (libmihomo.so), which can't be had here. AndroidHost installs a
 * script under that name that runs this main as `-f <config.yaml> -d <dir>`. From the config it
 * serves, on loopback only:
 *  - SOCKS5 on mixed-port: TCP CONNECT without auth to IPv4, IPv6 and domain targets, and UDP
 *    datagrams in SOCKS5 UDP form (no ASSOCIATE), both connecting directly;
 *  - the controller on external-controller: GET/PATCH /configs, GET/PUT /proxies/{name} for select
 *    groups, and GET /proxies/{name}/delay, which can't speak the nodes' protocols and times a TCP
 *    connect to the node's server and port instead.
 * It logs a line per start, request and connection on stdout, and contacts no address of the config
 * that is not on this machine (its DNS servers and test URLs are never called).
 */
package com.evrenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.yaml.snakeyaml.Yaml

fun main(args: Array<String>) {
    val config = Yaml().load<Map<String, Any?>>(File(args[args.indexOf("-f") + 1]).readText())
    MihomoStandIn(config).start()
    Thread.currentThread().join()
}

class MihomoStandIn(private val config: Map<String, Any?>) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val mixedPort = (config["mixed-port"] as? Number)?.toInt() ?: 7890
    private val controller = config["external-controller"]?.toString() ?: "127.0.0.1:9090"
    @Volatile private var mode = config["mode"]?.toString() ?: "rule"
    private val proxies = (config["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        .associateBy { it["name"].toString() }
    private val groups = (config["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        .associateBy { it["name"].toString() }
    private val selected = ConcurrentHashMap<String, String>()

    private fun log(msg: String) { println(msg); System.out.flush() }

    fun start() {
        val tcp = ServerSocket(mixedPort, 50, loopback)
        thread { while (true) { val s = tcp.accept(); thread { socksTcp(s) } } }
        val udp = DatagramSocket(InetSocketAddress(loopback, mixedPort))
        thread { socksUdp(udp) }
        val http = HttpServer.create(InetSocketAddress(loopback, controller.substringAfterLast(':').toInt()), 0)
        http.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        log("mihomo stand-in: mixed-port $mixedPort, controller $controller, mode $mode, ${proxies.size} proxies")
    }

    private fun thread(body: () -> Unit) = Thread { try { body() } catch (_: Exception) {} }.apply { isDaemon = true; start() }

    // ---- SOCKS5 TCP ----
    private fun socksTcp(client: Socket): Unit = client.use {
        val ins = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()
        if (ins.readUnsignedByte() != 5) return
        ins.readFully(ByteArray(ins.readUnsignedByte()))
        // Always answers method 0 (no authentication) without looking at the methods the client
        // offered, and reads no authentication settings from the config. An RFC 1928 server
        // answers 0xFF when none of the offered methods is acceptable, and mihomo asks for
        // credentials when authentication is configured.
        out.write(byteArrayOf(5, 0))
        val req = ByteArray(4).also { ins.readFully(it) }
        val host = readAddress(ins, req[3].toInt())
        val port = ins.readUnsignedShort()
        if (req[1].toInt() != 1) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        val remote = try {
            Socket().apply { connect(InetSocketAddress(host, port), 8000) }
        } catch (e: Exception) {
            log("[TCP] ${client.remoteSocketAddress} → $host:$port 失败: ${e.message}")
            out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return
        }
        log("[TCP] ${client.remoteSocketAddress} → $host:$port")
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        remote.use {
            val up = thread { pipe(ins, remote.getOutputStream()); remote.shutdownOutput() }
            pipe(remote.getInputStream(), out)
            client.shutdownOutput()
            up.join()
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16384)
        try {
            while (true) { val n = from.read(buf); if (n < 0) break; to.write(buf, 0, n); to.flush() }
        } catch (_: Exception) {}
    }

    private fun readAddress(ins: DataInputStream, atyp: Int): String = when (atyp) {
        1 -> InetAddress.getByAddress(ByteArray(4).also { ins.readFully(it) }).hostAddress
        4 -> InetAddress.getByAddress(ByteArray(16).also { ins.readFully(it) }).hostAddress
        3 -> String(ByteArray(ins.readUnsignedByte()).also { ins.readFully(it) }, Charsets.UTF_8)
        else -> throw IllegalArgumentException("ATYP $atyp")
    }

    // ---- SOCKS5 UDP: one outgoing socket per client address ----
    private class UdpSession(val socket: DatagramSocket, val names: MutableMap<SocketAddress, String>)
    private val udpSessions = ConcurrentHashMap<SocketAddress, UdpSession>()

    private fun socksUdp(server: DatagramSocket) {
        val buf = ByteArray(65535)
        while (true) {
            val dp = DatagramPacket(buf, buf.size)
            server.receive(dp)
            try {
                val ins = DataInputStream(buf.inputStream(0, dp.length))
                ins.readFully(ByteArray(3))
                val atyp = ins.readUnsignedByte()
                val host = readAddress(ins, atyp)
                val target = InetSocketAddress(host, ins.readUnsignedShort())
                val payload = ins.readBytes()
                val client = dp.socketAddress
                val session = udpSessions.getOrPut(client) {
                    log("[UDP] $client 新会话")
                    UdpSession(DatagramSocket(), ConcurrentHashMap()).also { s -> thread { udpReplies(server, client, s) } }
                }
                if (atyp == 3) session.names[target] = host
                log("[UDP] $client → $host:${target.port} (${payload.size} 字节)")
                session.socket.send(DatagramPacket(payload, payload.size, target))
            } catch (e: Exception) {
                log("[UDP] 丢弃: ${e.message}")
            }
        }
    }

    private fun udpReplies(server: DatagramSocket, client: SocketAddress, session: UdpSession) {
        val buf = ByteArray(65535)
        while (true) {
            val dp = DatagramPacket(buf, buf.size)
            session.socket.receive(dp)
            val from = dp.socketAddress as InetSocketAddress
            val head = java.io.ByteArrayOutputStream()
            head.write(byteArrayOf(0, 0, 0))
            val name = session.names[from]
            if (name != null) {
                head.write(3); head.write(name.length); head.write(name.toByteArray())
            } else {
                head.write(if (from.address is Inet4Address) 1 else 4); head.write(from.address.address)
            }
            head.write(from.port shr 8); head.write(from.port and 0xFF)
            head.write(buf, 0, dp.length)
            val data = head.toByteArray()
            server.send(DatagramPacket(data, data.size, client))
        }
    }

    // ---- controller ----
    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        log("[API] ${ex.requestMethod} ${ex.requestURI}")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val parts = path.removePrefix("/").split("/")
        when {
            path == "/configs" && ex.requestMethod == "GET" ->
                reply(ex, 200, """{"mode":${json(mode)},"mixed-port":$mixedPort}""")
            path == "/configs" && ex.requestMethod == "PATCH" -> {
                val m = (Yaml().load<Any?>(body) as? Map<*, *>)?.get("mode")?.toString()
                if (m == null) reply(ex, 400, """{"message":"Body invalid"}""")
                else { mode = m.lowercase(); reply(ex, 204, null) }
            }
            parts[0] == "proxies" && parts.size == 2 -> proxy(ex, parts[1], body)
            parts[0] == "proxies" && parts.size == 3 && parts[2] == "delay" -> delay(ex, parts[1])
            else -> reply(ex, 404, """{"message":"Resource not found"}""")
        }
    }

    private fun members(group: Map<*, *>) = (group["proxies"] as? List<*>).orEmpty().map { it.toString() }

    private fun proxy(ex: HttpExchange, name: String, body: String) {
        val group = groups[name]
        if (ex.requestMethod == "PUT") {
            val choice = (Yaml().load<Any?>(body) as? Map<*, *>)?.get("name")?.toString()
            when {
                group == null -> reply(ex, 404, """{"message":"Resource not found"}""")
                !group["type"].toString().equals("select", true) || choice !in members(group) ->
                    reply(ex, 400, """{"message":"Selector update error: Proxy does not exist"}""")
                else -> { selected[name] = choice!!; reply(ex, 204, null) }
            }
            return
        }
        when {
            group != null -> {
                val now = selected[name] ?: members(group).firstOrNull() ?: ""
                val all = members(group).joinToString(",") { json(it) }
                reply(ex, 200, """{"name":${json(name)},"type":${json(group["type"].toString())},"now":${json(now)},"all":[$all]}""")
            }
            // Only names from the config's proxies and proxy-groups are known here. mihomo's
            // built-in DIRECT, REJECT and GLOBAL therefore give 404, unlike in mihomo, which lists
            // them under /proxies. A plain proxy's reply also lacks the delay history and other
            // fields that mihomo returns.
            proxies.containsKey(name) -> reply(ex, 200, """{"name":${json(name)},"type":${json(proxies[name]!!["type"].toString())}}""")
            else -> reply(ex, 404, """{"message":"Resource not found"}""")
        }
    }

    private fun delay(ex: HttpExchange, name: String) {
        val node = proxies[name] ?: return reply(ex, 404, """{"message":"Resource not found"}""")
        val timeout = ex.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("timeout=") }
            ?.substringAfter("=")?.toIntOrNull() ?: 5000
        val started = System.nanoTime()
        try {
            val address = InetAddress.getByName(node["server"].toString())
            if (!address.isLoopbackAddress && NetworkInterface.getByInetAddress(address) == null) {
                throw Exception("stand-in contacts this machine only")
            }
            Socket().use { it.connect(InetSocketAddress(address, (node["port"] as Number).toInt()), timeout) }
            reply(ex, 200, """{"delay":${(System.nanoTime() - started) / 1_000_000}}""")
        } catch (e: Exception) {
            log("[API] delay $name: ${e.message}")
            reply(ex, 503, """{"message":${json("An error occurred in the delay test: ${e.message}")}}""")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: String?) {
        val bytes = json?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
