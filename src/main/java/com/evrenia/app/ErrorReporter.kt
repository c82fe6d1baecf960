/*
 * Builds plain-text error reports and POSTs them to a relay endpoint as a JSON object with subject
 * and body fields. A report holds the time, app version, device, Android version, public IP,
 * thread name, stack trace and log tail. onCrash writes the report to a file under filesDir and
 * then sends it on the calling thread, while reportManually and testSmtp send on their own threads
 * and flushPending resends a saved file later. The only shared state is that single pending file:
 * persist overwrites it, so at most one unsent report is kept, and flushPending deletes it only
 * after a 2xx response.
 */
package com.evrenia.app

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃 / 手动错误上报。
 *
 * 主路径：POST 到中转服务器 /report 接口。
 * 兜底：报告落盘，由 flushPending 重发。
 *
 * 线程策略：onCrash 在调用线程同步阻塞发送（进程随后就死了，不能异步），
 * 其余发送在独立线程执行。
 */
object ErrorReporter {

    private const val RELAY_URL = "https://relay.example/report"
    private const val PENDING_FILE = "pending_report.txt"
    /**
     * Timeouts are in milliseconds, so one relay send can block for about 8 s to connect plus 12 s
     * to read.
     */
    private const val CONNECT_TIMEOUT = 8_000
    private const val READ_TIMEOUT = 12_000

    /**
     * 崩溃钩子：先落盘，再同步阻塞发送。
     */
    fun onCrash(context: Context, thread: Thread, throwable: Throwable) {
        val ctx = context.applicationContext
        val body = buildBody(ctx, thread.name, throwable)
        // Written before the network attempt so the report stays on disk even if the send fails or
        // the process dies during it.
        persist(ctx, body)
        sendBlocking(body)
    }

    /** 有遗留报告就重发，发送成功后删除。 */
    fun flushPending(context: Context) {
        val ctx = context.applicationContext
        val f = File(ctx.filesDir, PENDING_FILE)
        if (!f.exists()) return
        // If the file cannot be read, it is left in place and nothing is sent.
        val txt = try { f.readText(Charsets.UTF_8) } catch (_: Exception) { return }
        Thread({
            // Deletion follows only a 2xx result; on failure the file stays for the next call.
            if (sendBlocking(txt)) {
                try { f.delete() } catch (_: Exception) {}
            }
        }, "report-flush").start()
    }

    /** 手动触发上报：异步发送，结果写入日志，失败则落盘待重试。 */
    fun reportManually(context: Context) {
        val ctx = context.applicationContext
        // The previous crash log goes into the exception message, so it appears inside the stack
        // section of the body.
        val logTail = CrashHandler.read(ctx)
        val body = buildBody(
            ctx, "manual",
            RuntimeException("用户手动触发上报\n\n最近崩溃记录:\n" + logTail)
        )
        Thread({
            val ok = sendBlocking(body)
            VpnStatus.log(
                if (ok) "错误报告已发送" else "错误报告发送失败，已保存待下次重试"
            )
            // Saving happens only on failure, so a successful manual send leaves any existing
            // pending file untouched.
            if (!ok) persist(ctx, body)
        }, "report-manual").start()
    }

    // ---- 构造报告正文 ----
    private fun buildBody(ctx: Context, threadName: String, throwable: Throwable): String {
        val sw = StringWriter()
        // printStackTrace writes the cause chain and suppressed exceptions as well as the
        // top-level trace.
        throwable.printStackTrace(PrintWriter(sw))
        val stack = sw.toString()

        val versionName = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) { "unknown" }

        // This makes network calls, so building a body on the crash thread can add up to 3
        // endpoints × (2.5 s connect + 2.5 s read) = 15 s before the send starts.
        val publicIp = fetchPublicIp()
        val device = "${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT})"
        val androidVer = "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // Keeps only the last 3000 characters of the log; if reading fails the result is empty and
        // the log section below is left out.
        val recentLog = try { VpnStatus.logsText().takeLast(3000) } catch (_: Exception) { "" }

        return buildString {
            append("时间: ").append(now).append("\n")
            append("App版本: ").append(versionName).append("\n")
            append("设备型号: ").append(device).append("\n")
            append("Android版本: ").append(androidVer).append("\n")
            append("公网IP: ").append(publicIp).append("\n")
            append("线程: ").append(threadName).append("\n")
            append("\n===== 错误堆栈 =====\n").append(stack).append("\n")
            if (recentLog.isNotBlank()) {
                append("\n===== 运行日志(末尾) =====\n").append(recentLog).append("\n")
            }
        }
    }

    // 通过第三方服务取公网 IP（多个备用端点，依次尝试）。
    // 失败/超时返回 "unknown"，不影响报告发送。
    private fun fetchPublicIp(): String {
        val endpoints = listOf(
            "https://myip.ipip.net",
            "https://ipinfo.io/ip",
            "https://icanhazip.com"
        )
        for (ep in endpoints) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(ep).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 2_500; readTimeout = 2_500; requestMethod = "GET"
                }
                val txt = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                // 从返回文本中取形如 x.x.x.x 的 IP
                val ip = Regex("(\\d{1,3}\\.){3}\\d{1,3}").find(txt)?.value
                // A response with no match falls through to the next endpoint, as does any
                // exception.
                if (!ip.isNullOrBlank()) return ip
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
        return "unknown"
    }

    // ---- 阻塞发送（同步，供 onCrash 在崩溃线程内调用）----
    private fun sendBlocking(body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // The JSON is assembled by hand, relying on jsonStr for quoting and escaping both
            // fields.
            val json = "{\"subject\":" + jsonStr("EvreNia 错误上报") +
                       ",\"body\":" + jsonStr(body) + "}"
            conn = (URL(System.getProperty("evrenia.relayUrl", RELAY_URL)).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Reads one character of the response body; any error here is ignored so it cannot
            // change the result taken from the status code.
            try { conn.inputStream?.use { it.bufferedReader().use { r -> r.read() } } }
            catch (_: Exception) {}
            // Any non-2xx status, and any exception while connecting or writing, yields false.
            code in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    /** 手动测试信箱通道：发一封测试邮件，回调 true/false 是否成功送达中转。 */
    fun testSmtp(onResult: (Boolean) -> Unit) {
        val body = buildString {
            append("这是一封 EvreNia 错误上报通道的测试邮件。\n\n")
            append("收到即表示自动上报已正常工作，后续崩溃/异常会自动发到此邮箱。\n\n")
            append("设备型号: ").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")\n")
            append("Android版本: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("公网IP: ").append(fetchPublicIp()).append("\n")
            append("时间: ").append(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            ).append("\n")
        }
        // The body, including the public IP lookup, is built on the caller's thread; only the send
        // runs on the new thread, and onResult is invoked there.
        Thread({ onResult(sendBlocking(body)) }, "report-test").start()
    }

    private fun jsonStr(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when {
                c == '"'  -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        sb.append("\"")
        return sb.toString()
    }

    private fun persist(ctx: Context, body: String) {
        // Overwrites any earlier pending report; write errors are swallowed so this never throws
        // into the crash path.
        try { File(ctx.filesDir, PENDING_FILE).writeText(body, Charsets.UTF_8) }
        catch (_: Exception) {}
    }
}
