/*
 * Talks to the local controller's HTTP API to read which node a select group is using, to switch
 * it, and to measure a node's latency; it lists those groups by parsing the current profile YAML.
 * readGroups reads the file chosen by ProfileManager.current, and the other calls put those group
 * names into URL paths through encPath. JSON responses are parsed with the same SnakeYAML safe
 * loader, since a JSON object loads as a map. Every call opens a fresh HttpURLConnection and
 * reports failure as null, an empty list or a failed Result instead of throwing.
 */
package com.evrenia.app

import android.content.Context
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 通过 mihomo external-controller 平台 API 操作节点（切换 / 测速）。
 *
 * 约定：
 *  - external-controller = 127.0.0.1:9090
 *  - 本实现 **不发 Authorization 头**。
 *  - proxy-groups 通过解析 profile YAML 取得。
 *
 * HttpURLConnection 原生支持 PUT，通过 setRequestMethod("PUT") 即可。
 */
object NodeSelector {

    private val apiBase get() = "http://127.0.0.1:${MihomoCore.API_PORT}"

    /**
     * A new instance per call, since a SnakeYAML Yaml object is not meant to be shared across
     * threads; SafeConstructor limits loading to plain maps, lists and scalars.
     */
    private fun newYaml(): Yaml = Yaml(SafeConstructor(LoaderOptions()))

    data class SelectorGroup(val name: String, val nodes: List<String>)

    fun readGroups(context: Context): List<SelectorGroup> {
        return try {
            val content = ProfileManager.current(context)?.readText() ?: return emptyList()
            val yaml = newYaml()
            val map = yaml.load<Any>(content) as? Map<*, *> ?: return emptyList()
            val groups = map["proxy-groups"] as? List<*> ?: return emptyList()
            val out = mutableListOf<SelectorGroup>()
            for (g in groups) {
                val m = g as? Map<*, *> ?: continue
                // A missing type becomes the string "null" and is skipped, and "Select" in any
                // case still matches.
                if (!m["type"].toString().equals("select", ignoreCase = true)) continue
                val name = m["name"]?.toString() ?: continue
                val proxies = m["proxies"] as? List<*> ?: continue
                // Null entries are dropped and non-string names such as numbers are stringified.
                val nodes = proxies.mapNotNull { it?.toString() }
                // Groups with no usable proxies are left out, so every returned group has at least
                // one node.
                if (nodes.isNotEmpty()) out += SelectorGroup(name, nodes)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun current(group: String): String? {
        return try {
            val url = URL("$apiBase/proxies/${encPath(group)}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.readBytes().toString(Charsets.UTF_8)
            conn.disconnect()
            val data = newYaml().load<Any>(body) as? Map<*, *> ?: return null
            // The controller reports the selected node in "now"; if it is absent, the result is
            // null.
            data["now"]?.toString()
        } catch (_: Exception) {
            null
        }
    }

    fun select(group: String, node: String): Result<Unit> = try {
        val url = URL("$apiBase/proxies/${encPath(group)}")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // The body is written and the stream closed before responseCode is read, because reading
        // the code is what completes the request.
        conn.outputStream.use { os ->
            val payload = """{"name":"${jsonEscape(node)}"}""".toByteArray(Charsets.UTF_8)
            os.write(payload)
        }
        val code = conn.responseCode
        conn.disconnect()
        // For example, a 400 reply becomes a failure with message "HTTP 400".
        if (code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP $code"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 对单个节点测延迟，返回毫秒或 null（超时/失败）。
     */
    fun delay(node: String, timeoutMs: Int = 8000): Int? {
        // 主→备链路：Cloudflare 204 → gstatic 204
        val candidates = listOf(
            "http://cp.cloudflare.com/generate_204",
            "http://www.gstatic.com/generate_204"
        )
        // The second URL is tried only when the first gives null, so a dead node can take about
        // two full timeouts.
        for (url in candidates) {
            val ms = delayOnce(node, url, timeoutMs)
            if (ms != null) return ms
        }
        return null
    }

    private fun delayOnce(node: String, testUrl: String, timeoutMs: Int): Int? {
        return try {
            val encodedUrl = encQuery(testUrl)
            val reqUrl =
                "$apiBase/proxies/${encPath(node)}/delay?timeout=$timeoutMs&url=$encodedUrl&expected=204"
            val url = URL(reqUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            // The read timeout is 2000 ms longer than the controller's own test timeout, so its
            // error reply arrives before the socket gives up; the default 8000 gives 10000.
            conn.readTimeout = timeoutMs + 2000
            val code = conn.responseCode
            if (code !in 200..299) {
                // 把非 2xx 的错误 body 读出来方便诊断
                val err = try { conn.errorStream?.readBytes()?.toString(Charsets.UTF_8)?.take(160) } catch (_: Exception) { null }
                conn.disconnect()
                VpnStatus.log("测速失败[$node]($testUrl): HTTP $code ${err ?: ""}")
                return null
            }
            val body = conn.inputStream.readBytes().toString(Charsets.UTF_8)
            conn.disconnect()
            val data = newYaml().load<Any>(body) as? Map<*, *>
            // A fractional number such as 123.0 becomes 123; any non-number counts as missing.
            val delay = (data?.get("delay") as? Number)?.toInt()
            if (delay == null) {
                VpnStatus.log("测速失败[$node]($testUrl): 无 delay 字段 body=$body")
            }
            delay
        } catch (e: Exception) {
            VpnStatus.log("测速失败[$node]($testUrl): ${e.javaClass.simpleName} ${e.message ?: ""}")
            null
        }
    }

    /** 完整 URL 用 x-www-form-urlencoded 编码（+ 保留为 %2B，不当空格）。 */
    private fun encQuery(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 路径段单独编码（空格保留为 %20）。 */
    private fun encPath(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Backslashes are replaced first so the backslashes added by the later replacements are not
     * doubled again.
     */
    private fun jsonEscape(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
}
