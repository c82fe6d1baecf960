package com.evrenia.app

import java.net.HttpURLConnection
import java.net.URL
import org.yaml.snakeyaml.Yaml

/**
 * mihomo 运行模式管理：rule / global / direct。
 * 通过 mihomo REST API PATCH /configs 切换。
 * 持久化到 AppPrefs。
 */
object ModeManager {

    const val RULE = "rule"
    const val GLOBAL = "global"
    const val DIRECT = "direct"

    private val apiBase: String get() = "http://127.0.0.1:${MihomoCore.API_PORT}"

    /** 切换模式（热切换，不重启） */
    fun setMode(mode: String): Result<Unit> = try {
        val url = URL("$apiBase/configs")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "PATCH"
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.outputStream.use { it.write("{\"mode\":\"$mode\"}".toByteArray()) }
        // Reading `responseCode` sends the request and waits for the reply.
        val code = conn.responseCode
        conn.disconnect()
        if (code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP $code"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** 从 mihomo API 读当前模式，失败返回 null */
    fun current(): String? {
        return try {
            val url = URL("$apiBase/configs")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            val code = conn.responseCode
            if (code !in 200..299) null
            else {
                val body = conn.inputStream.readBytes().toString(Charsets.UTF_8)
                conn.disconnect()
                // SnakeYAML can parse the JSON reply because a JSON object is also a YAML flow
                // mapping. Any reply that is not a map yields null.
                val map = Yaml().load<Any?>(body) as? Map<*, *>
                map?.get("mode")?.toString()
            }
        } catch (_: Exception) { null }
    }

    /** 保存用户选择的模式到 AppPrefs */
    fun save(mode: String) {
        AppPrefs.mode = mode
    }

    /** 读取保存的模式（空串=未设置） */
    fun load(): String {
        return AppPrefs.mode
    }

    /** 应用已保存的模式；未设置时直接成功 */
    fun applySaved(): Result<Unit> {
        val saved = load()
        // An empty saved value means nothing was chosen yet, so the API is not contacted.
        return if (saved.isNotEmpty()) setMode(saved) else Result.success(Unit)
    }
}
