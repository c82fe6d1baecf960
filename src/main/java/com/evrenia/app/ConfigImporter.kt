/*
 * Turns a subscription download, pasted text or a saved profile into a Clash-style YAML config for
 * the proxy core. Input first goes through normalize, which keeps YAML as it is, converts lists of
 * share links, or Base64-decodes either form. importContent then rewrites the runtime settings,
 * saves the result through ProfileManager, marks it as current and logs its proxy count.
 * injectRuntimeSettings parses the YAML into a map, forces the local port, controller, DNS and
 * sniffer settings and rebuilds proxy-groups. It falls back to a line-based edit when parsing
 * fails. prepareForCore repeats that injection on a stored profile and writes the copy the core
 * reads.
 */
package com.evrenia.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object ConfigImporter {

    /**
     * Result of an import: the saved profile file and the number of entries in its inline proxies
     * list, which excludes provider nodes.
     */
    data class ImportResult(val file: File, val proxyCount: Int)

    /**
     * SafeConstructor limits parsing to plain maps, lists and scalars. A new instance is built on
     * every call, so no loader is shared between callers.
     */
    private fun newLoader(): Yaml = Yaml(SafeConstructor(LoaderOptions()))

    /**
     * Downloads a subscription and imports it. Network errors, timeouts and non-2xx statuses
     * propagate as exceptions to the caller.
     */
    fun importUrl(context: Context, url: String): ImportResult {
        val conn = URL(url).openConnection() as HttpURLConnection
        /**
         * The connect timeout is 20 s and the read timeout is 40 s.
         */
        conn.connectTimeout = 20000
        conn.readTimeout = 40000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "clash-meta/1.0 evrenia")
        try {
            val code = conn.responseCode
            // For example, a 404 becomes Exception("HTTP 404") and nothing is saved.
            if (code !in 200..299) throw Exception("HTTP $code")
            val raw = String(conn.inputStream.readBytes(), Charsets.UTF_8)
            val yaml = normalize(raw)
            // The name is guessed from the normalized text, so a Base64 subscription is named from
            // its decoded first line rather than from the encoded blob.
            val name = guessName(url, yaml)
            // importContent normalizes again. Text already recognised as YAML comes back from that
            // second pass only trimmed.
            return importContent(context, name, yaml)
        } finally {
            // Runs on both success and failure, so the connection is released even when the status
            // check throws.
            conn.disconnect()
        }
    }

    /**
     * Shared endpoint for URL and pasted imports. The text is saved only after injection, so the
     * stored profile already carries the forced runtime settings.
     */
    fun importContent(context: Context, name: String, raw: String): ImportResult {
        val yaml = injectRuntimeSettings(normalize(raw))
        val file = ProfileManager.save(context, name, yaml)
        ProfileManager.setCurrent(file.name)
        val count = countProxies(yaml)
        VpnStatus.log("导入配置: ${file.name}（节点数: $count）")
        return ImportResult(file, count)
    }

    fun normalize(raw: String): String {
        var text = raw.trim().removePrefix("\uFEFF")
        // Blank input, or input that is only a BOM after trimming, is rejected here rather than
        // saved as an empty profile.
        if (text.isEmpty()) throw Exception("内容为空")
        if (looksLikeYaml(text)) return text

        if (looksLikeNodeList(text)) return convertNodeList(text)

        try {
            // Subscriptions often wrap Base64 across lines, so all whitespace is stripped before
            // decoding.
            val cleaned = text.replace("\\s".toRegex(), "")
            // Either Base64 alphabet is read: - and _ become + and / before the default decode.
            val decoded = String(Base64.decode(cleaned.replace('-', '+').replace('_', '/'), Base64.DEFAULT)).trim()
            if (looksLikeYaml(decoded)) return decoded
            if (looksLikeNodeList(decoded)) return convertNodeList(decoded)
            val decoded2 = String(Base64.decode(cleaned, Base64.URL_SAFE or Base64.NO_WRAP)).trim()
            if (looksLikeYaml(decoded2)) return decoded2
            if (looksLikeNodeList(decoded2)) return convertNodeList(decoded2)
        } catch (_: Exception) {
        }
        // Text that matched no format is returned unchanged. Later parsing then decides what to do
        // with it.
        return text
    }

    private fun looksLikeYaml(text: String): Boolean {
        // This is a substring heuristic. A bare mode: line counts as YAML only together with port:
        // or rules:.
        return text.contains("proxies:") || text.contains("proxy-groups:")
            || text.contains("proxy-providers:") || text.contains("mixed-port")
            || (text.contains("mode:") && (text.contains("port:") || text.contains("rules:")))
    }

    private fun looksLikeNodeList(text: String): Boolean {
        val lower = text.trim().lowercase()
        return lower.contains("ss://") || lower.contains("vmess://") || lower.contains("vless://") ||
            lower.contains("trojan://") || lower.contains("hysteria2://") || lower.contains("hy2://") ||
            lower.contains("tuic://")
    }

    fun injectRuntimeSettings(content: String): String {
        return try {
            val yaml = newLoader()
            // A document whose top level is not a map, such as a scalar or a list, is handled by
            // the line-based fallback instead.
            val data = yaml.load<Any>(content) as? MutableMap<String, Any?> ?: return textInject(content)

            // These keys are overwritten unconditionally: the core always listens on mixed port
            // 7890 and never on the LAN. The separate HTTP, SOCKS and redirect ports and any tun
            // block are removed.
            data["mixed-port"] = MihomoCore.MIXED_PORT
            data["allow-lan"] = false
            data.remove("tun")
            data.remove("port")
            data.remove("socks-port")
            data.remove("redir-port")

            // The controller is pinned to loopback, and secret is removed along with external-ui.
            data["external-controller"] = "127.0.0.1:${MihomoCore.API_PORT}"
            data.remove("secret")
            data.remove("external-ui")

            // mode and log-level only receive defaults. Values from the profile are kept.
            if (!data.containsKey("mode")) data["mode"] = "rule"
            if (!data.containsKey("log-level")) data["log-level"] = "info"

            // The whole dns section is replaced, so any DNS settings in the profile are discarded.
            data["dns"] = mapOf(
                "enable" to true,
                "ipv6" to false,
                "nameserver" to listOf("223.5.5.5", "119.29.29.29"),
                "fallback" to listOf("8.8.8.8", "1.1.1.1"),
                "fallback-filter" to mapOf("geoip" to true, "geoip-code" to "CN", "ipcidr" to listOf("240.0.0.0/4"))
            )

            // The sniffer section is likewise replaced wholesale. The HTTP ports list mixes a
            // number with a range string.
            data["sniffer"] = mapOf(
                "enable" to true,
                "force-dns-mapping" to true,
                "parse-pure-ip" to true,
                "override-destination" to true,
                "sniff" to mapOf(
                    "TLS" to mapOf("ports" to listOf(443, 8443)),
                    "HTTP" to mapOf("ports" to listOf(80, "8080-8880")),
                    "QUIC" to mapOf("ports" to listOf(443, 8443))
                )
            )

            normalizeProxyGroups(data)

            // This default Yaml instance is used only to serialise the map. Any exception in the
            // try block falls back to textInject on the untouched input.
            Yaml().dump(data)
        } catch (_: Exception) {
            textInject(content)
        }
    }

    // Rebuilds proxy-groups with a GLOBAL selector first, then the auto-test group when nodes exist,
    // then the remaining groups.
    private fun normalizeProxyGroups(data: MutableMap<String, Any?>) {
        try {
            // Only the names of providers and inline proxies are collected. Proxies without a
            // name, and groups that are not maps, are skipped.
            val providers = (data["proxy-providers"] as? Map<*, *>)?.keys?.mapNotNull { it?.toString() } ?: emptyList()
            val proxyNames = (data["proxies"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() }
                ?: emptyList()
            val groups = (data["proxy-groups"] as? List<*>)?.mapNotNull { it as? Map<*, *> }?.toMutableList()
                ?: mutableListOf()
            val groupNames = groups.mapNotNull { it["name"]?.toString() }
            val hasNodes = providers.isNotEmpty() || proxyNames.isNotEmpty()

            val hasAutoTest = groupNames.contains("自动测速")

            // The insertion-ordered set removes duplicates while keeping the first position. For
            // example, groups [GLOBAL, A] with proxies [n1, n2] give GLOBAL the list [自动测速,
            // DIRECT, A, n1, n2].
            val allIncludes = linkedSetOf<String>()
            if (hasNodes) allIncludes.add("自动测速")
            allIncludes.add("DIRECT")
            groupNames.filter { !it.equals("GLOBAL", ignoreCase = true) && it != "自动测速" }.forEach { allIncludes.add(it) }
            proxyNames.forEach { allIncludes.add(it) }

            val globalGroup = linkedMapOf<String, Any?>(
                "name" to "GLOBAL",
                "type" to "select",
                "proxies" to allIncludes.toList()
            )
            if (providers.isNotEmpty()) globalGroup["use"] = providers
            if (hasNodes) globalGroup["default-selected"] = "自动测速"

            val orderedGroups = mutableListOf<Any?>(globalGroup)

            if (hasNodes) {
                val autoGroup = if (hasAutoTest) {
                    // An existing auto-test group is reused exactly as written, so its own url,
                    // interval and members are kept.
                    groups.first { it["name"].toString() == "自动测速" }
                } else {
                    val g = linkedMapOf<String, Any?>(
                        "name" to "自动测速",
                        "type" to "url-test",
                        "url" to "http://cp.cloudflare.com/generate_204",
                        "interval" to 300
                    )
                    if (providers.isNotEmpty()) g["use"] = providers
                    if (proxyNames.isNotEmpty()) g["proxies"] = proxyNames
                    g
                }
                orderedGroups.add(autoGroup)
            }

            // Every group other than GLOBAL and the auto-test group keeps its original relative
            // order after them. Any old GLOBAL group is dropped in favour of the rebuilt one.
            groups.filter { !it["name"].toString().equals("GLOBAL", ignoreCase = true) && it["name"].toString() != "自动测速" }
                .forEach { orderedGroups.add(it) }

            // This is the only write to data, so an exception earlier in the method leaves
            // proxy-groups exactly as it was.
            data["proxy-groups"] = orderedGroups
        } catch (_: Exception) {
        }
    }

    /**
     * Runs injection again on a stored profile and overwrites filesDir/core/config.yaml on every
     * call. The returned file is the one the core loads.
     */
    fun prepareForCore(context: Context, profile: File): File {
        val content = profile.readText()
        val injected = injectRuntimeSettings(content)
        val coreDir = File(context.filesDir, "core")
        if (!coreDir.exists()) coreDir.mkdirs()
        val outFile = File(coreDir, "config.yaml")
        outFile.writeText(injected)

        // This is a plain text check of the injected output, not a parse. It is logged only for
        // diagnostics.
        val hasSniffer = injected.contains("sniffer:") && injected.contains("parse-pure-ip")
        VpnStatus.log("配置检查: 域名嗅探=${if (hasSniffer) "已启用" else "未启用"}")
        return outFile
    }

    /**
     * Fallback used when the YAML cannot be parsed as a map. The two lines are prepended only if
     * no line starts with mixed-port. Existing settings are otherwise left alone.
     */
    private fun textInject(content: String): String {
        val lines = content.lines().toMutableList()
        val hasMixed = lines.any { it.trim().startsWith("mixed-port") }
        if (!hasMixed) {
            lines.add(0, "mixed-port: ${MihomoCore.MIXED_PORT}")
            lines.add(1, "allow-lan: false")
        }
        return lines.joinToString("\n")
    }

    @Suppress("UNCHECKED_CAST")
    private fun countProxies(yaml: String): Int {
        return try {
            val data = newLoader().load<Any>(yaml) as? Map<String, Any?> ?: return 0
            (data["proxies"] as? List<*>)?.size ?: 0
        } catch (_: Exception) {
            0
        }
    }

    private fun guessName(url: String, content: String): String {
        val first = content.lineSequence().firstOrNull() ?: ""
        // Only a first line that is a # or // comment names the profile, without the marker and
        // surrounding spaces. For example, the first line "# My Sub" gives "My Sub"; a config key
        // such as "proxies:" does not, nor does a comment starting with port or mixed.
        Regex("^(?:#|//)\\s*(.+?)\\s*$").find(first)?.let {
            val v = it.groupValues[1]
            if (v.isNotBlank() && !v.startsWith("port") && !v.startsWith("mixed")) return v.take(40)
        }
        // The last URL path segment is used without query or fragment. For example,
        // .../abc.yaml?t=1 gives abc.yaml. Generic segments sub and subscribe fall through to a
        // timestamped name.
        val fromUrl = url.substringAfterLast('/', "").substringBefore('?').substringBefore('#')
        if (fromUrl.isNotBlank() && fromUrl != "sub" && fromUrl != "subscribe") return fromUrl.take(40)
        return "订阅_${System.currentTimeMillis()}"
    }

    private data class NodeProxy(val name: String, val yaml: String)

    /**
     * Links that fail to convert are skipped, and index counts only successful ones. Fallback
     * names therefore number converted nodes 0, 1, 2 and so on in order.
     */
    private fun convertNodeList(text: String): String {
        val proxies = StringBuilder()
        val names = mutableListOf<String>()
        var index = 0
        for (line in text.lines()) {
            val l = line.trim()
            if (l.isEmpty()) continue
            val node = convertNode(l, index)
            if (node != null) {
                proxies.append(node.yaml).append("\n")
                names.add(node.name)
                index++
            }
        }
        /**
         * If no line converted, the whole import fails instead of saving a profile with no
         * proxies.
         */
        if (index == 0) throw Exception("无法解析节点列表")

        val yaml = StringBuilder()
        yaml.append("mixed-port: ${MihomoCore.MIXED_PORT}\nallow-lan: false\nmode: rule\nlog-level: info\n")
        /**
         * prependIndent nests each generated proxy entry two spaces under proxies:.
         */
        yaml.append("proxies:\n").append(proxies.toString().prependIndent("  ")).append("\n")
        yaml.append("proxy-groups:\n")
        /**
         * A single select group, PROXY, offers DIRECT plus every converted node, and the catch-all
         * rule sends all traffic to it.
         */
        yaml.append("  - name: PROXY\n    type: select\n    proxies:\n")
        yaml.append("      - DIRECT\n")
        names.forEach { yaml.append("      - ").append(quote(it)).append("\n") }
        yaml.append("rules:\n  - MATCH,PROXY\n")
        return yaml.toString()
    }

    /**
     * Scheme matching ignores case. Unknown schemes and any exception raised inside a converter
     * both give null, so one bad link never aborts the list.
     */
    private fun convertNode(line: String, index: Int): NodeProxy? {
        return try {
            when {
                line.startsWith("ss://", true) -> convertSs(line, index)
                line.startsWith("vmess://", true) -> convertVmess(line, index)
                line.startsWith("vless://", true) -> convertVless(line, index)
                line.startsWith("trojan://", true) -> convertTrojan(line, index)
                line.startsWith("hysteria2://", true) || line.startsWith("hy2://", true) -> convertHysteria2(line, index)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun convertSs(line: String, index: Int): NodeProxy? {
        val body = line.substringAfter("://")
        // The name comes from the percent-decoded fragment when present, otherwise from the
        // fallback index name.
        val name = if (body.substringAfter('#', "").isNotEmpty()) URLDecoder.decode(body.substringAfter('#'), "UTF-8") else "节点$index"
        val mainPart = body.substringBefore('#')
        val credHost = if (mainPart.contains('@')) mainPart.substringBefore('@') else mainPart
        // Only the part before @ is Base64-decoded and must yield method:password. The host and
        // port are then read from after @, up to any slash. For example, <b64>@h.example:8388
        // gives server h.example and port 8388. Either Base64 alphabet is read: - and _ become +
        // and /.
        val decoded = String(Base64.decode(credHost.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
        val colon = decoded.indexOf(':')
        if (colon < 0) return null
        val method = decoded.substring(0, colon)
        val password = decoded.substring(colon + 1)
        val hostPort = mainPart.substringAfter('@').substringBefore('/')
        val server = hostPort.substringBeforeLast(':')
        // A missing or non-numeric port rejects the link.
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        val yaml = "- name: ${quote(name)}\n  type: ss\n  server: $server\n  port: $port\n  cipher: $method\n  password: ${quote(password)}\n"
        return NodeProxy(name, yaml)
    }

    private fun convertVmess(line: String, index: Int): NodeProxy? {
        val body = line.substringAfter("://")
        val decoded = String(Base64.decode(body.substringBefore('#').replace('-', '+').replace('_', '/'), Base64.DEFAULT))
        val name = if (body.substringAfter('#', "").isNotEmpty()) URLDecoder.decode(body.substringAfter('#'), "UTF-8") else "节点$index"
        // The decoded payload is a JSON object, parsed by the YAML loader since JSON objects are
        // valid YAML. A ps field overrides the fragment name.
        val map = newLoader().load<Map<String, Any?>>(decoded) ?: return null
        val realName = (map["ps"]?.toString()) ?: name
        val sb = StringBuilder()
        sb.append("- name: ").append(quote(realName)).append("\n")
        sb.append("  type: vmess\n")
        sb.append("  server: ").append(map["add"]).append("\n")
        // port defaults to 443, alterId to 0 and cipher to auto when those fields are absent.
        sb.append("  port: ").append(map["port"] ?: 443).append("\n")
        sb.append("  uuid: ").append(map["id"]).append("\n")
        sb.append("  alterId: ").append(map["aid"] ?: 0).append("\n")
        sb.append("  cipher: ").append(map["scy"] ?: "auto").append("\n")
        sb.append("  udp: true\n")
        sb.append(transportYaml(mapOf("security" to map["tls"], "sni" to map["sni"], "type" to map["net"],
            "host" to map["host"], "path" to map["path"], "fp" to map["fp"]).mapValues { it.value?.toString() }))
        return NodeProxy(realName, sb.toString())
    }

    private fun convertVless(line: String, index: Int): NodeProxy? {
        val body = line.substringAfter("://")
        val name = if (body.substringAfter('#', "").isNotEmpty()) URLDecoder.decode(body.substringAfter('#'), "UTF-8") else "节点$index"
        val main = body.substringBefore('#')
        val atIdx = main.indexOf('@')
        if (atIdx < 0) return null
        // Everything before the first @ is the UUID. Host and port are read up to ?; the query
        // parameters after it carry TLS or Reality, flow and transport settings.
        val uuid = main.substring(0, atIdx)
        val rest = main.substring(atIdx + 1)
        val hostPort = rest.substringBefore('?')
        val server = hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        val yaml = "- name: ${quote(name)}\n  type: vless\n  server: $server\n  port: $port\n  uuid: $uuid\n  udp: true\n"
        val params = rest.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return NodeProxy(name, yaml + transportYaml(params))
    }

    private fun convertTrojan(line: String, index: Int): NodeProxy? {
        val body = line.substringAfter("://")
        val name = if (body.substringAfter('#', "").isNotEmpty()) URLDecoder.decode(body.substringAfter('#'), "UTF-8") else "节点$index"
        val main = body.substringBefore('#')
        val atIdx = main.indexOf('@')
        if (atIdx < 0) return null
        // The userinfo before the first @ becomes the quoted password. The host is everything
        // before the last colon and the port is everything after it.
        val password = main.substring(0, atIdx)
        val rest = main.substring(atIdx + 1)
        val hostPort = rest.substringBefore('?')
        val server = hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        val yaml = "- name: ${quote(name)}\n  type: trojan\n  server: $server\n  port: $port\n  password: ${quote(password)}\n  udp: true\n"
        return NodeProxy(name, yaml)
    }

    private fun convertHysteria2(line: String, index: Int): NodeProxy? {
        val body = line.substringAfter("://")
        val name = if (body.substringAfter('#', "").isNotEmpty()) URLDecoder.decode(body.substringAfter('#'), "UTF-8") else "节点$index"
        val main = body.substringBefore('#')
        val atIdx = main.indexOf('@')
        if (atIdx < 0) return null
        val password = main.substring(0, atIdx)
        val rest = main.substring(atIdx + 1)
        val hostPort = rest.substringBefore('?')
        val server = hostPort.substringBeforeLast(':')
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        val yaml = "- name: ${quote(name)}\n  type: hysteria2\n  server: $server\n  port: $port\n  password: ${quote(password)}\n"
        return NodeProxy(name, yaml)
    }

    /** YAML 双引号字符串：转义反斜杠与双引号 */
    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * TLS / Reality、flow 与传输层（ws、grpc）字段，键用 vless 链接的参数名：
     * security、sni、flow、fp、pbk、sid、type、host、path、serviceName。
     */
    private fun transportYaml(p: Map<String, String?>): String {
        val sb = StringBuilder()
        val security = p["security"].orEmpty()
        if (security == "tls" || security == "reality") sb.append("  tls: true\n")
        p["sni"]?.takeIf { it.isNotEmpty() }?.let { sb.append("  servername: ").append(quote(it)).append("\n") }
        p["flow"]?.takeIf { it.isNotEmpty() }?.let { sb.append("  flow: ").append(it).append("\n") }
        p["fp"]?.takeIf { it.isNotEmpty() }?.let { sb.append("  client-fingerprint: ").append(it).append("\n") }
        if (security == "reality") {
            sb.append("  reality-opts:\n    public-key: ").append(quote(p["pbk"].orEmpty()))
                .append("\n    short-id: ").append(quote(p["sid"].orEmpty())).append("\n")
        }
        val path = p["path"].orEmpty()
        when (p["type"]) {
            "ws" -> {
                sb.append("  network: ws\n  ws-opts:\n    path: ").append(quote(path.ifEmpty { "/" })).append("\n")
                p["host"]?.takeIf { it.isNotEmpty() }?.let { sb.append("    headers:\n      Host: ").append(quote(it)).append("\n") }
            }
            "grpc" -> sb.append("  network: grpc\n  grpc-opts:\n    grpc-service-name: ")
                .append(quote(p["serviceName"] ?: path)).append("\n")
        }
        return sb.toString()
    }
}
