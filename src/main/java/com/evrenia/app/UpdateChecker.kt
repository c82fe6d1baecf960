/*
 * Fetches a JSON version record over HTTP on a background thread, compares its versionCode with
 * the installed package's, and delivers the outcome on the main looper. check builds an UpdateInfo
 * from the response; openDownload and openHome then pass its URL, or the fixed page, to an
 * ACTION_VIEW intent. openDownload falls back to openHome when the download address cannot be
 * opened.
 */
package com.evrenia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 检查 OTA 版本。version.json 地址固定写在 app 里；下载地址交给浏览器处理，缺省时指向托管页面。
 * JSON 格式：
 * { "versionCode": Int, "versionName": String, "downloadUrl": String, "notes": String }
 */
object UpdateChecker {
    const val VERSION_URL = "https://updates.example/version.json?sharecode=SHARE_CODE_PLACEHOLDER"
    const val HOME_URL = "https://updates.example/index.html?sharecode=SHARE_CODE_PLACEHOLDER"

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val notes: String
    )

    /**
     * 异步检查更新，结果在主线程回调。
     * callback 参数：UpdateInfo 非空表示有新版；null 表示已是最新；检查失败时为 failure。
     */
    fun check(context: Context, callback: (Result<UpdateInfo?>) -> Unit) {
        /**
         * Network work runs on a separate named thread so the main thread is not blocked, and
         * every exception inside the try becomes Result.failure, so a failed check still reaches
         * the callback.
         */
        Thread({
            val result: Result<UpdateInfo?> = try {
                val conn = (URL(System.getProperty("evrenia.versionUrl", VERSION_URL)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                }
                val code = conn.responseCode
                // Any status other than 200 is turned into a failure before the body is read.
                if (code != 200) {
                    conn.disconnect()
                    throw IOException("HTTP $code")
                }
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val obj = JSONObject(body)
                // A record without versionCode compares as -1, which is not greater than the -1
                // used when the local code cannot be read; a missing downloadUrl falls back to
                // HOME_URL.
                val remoteVc = obj.optInt("versionCode", -1)
                val remoteVn = obj.optString("versionName", "")
                val url = obj.optString("downloadUrl", HOME_URL)
                val notes = obj.optString("notes", "")
                val remote = UpdateInfo(remoteVc, remoteVn, url, notes)

                // If the installed version cannot be read, -1 is used, so any remote code of 0 or
                // more is reported as an update.
                val localVc = try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                } catch (e: Exception) {
                    -1
                }
                // The comparison is strictly greater, so an equal code gives success(null),
                // meaning up to date; remote 12 against local 11 returns the remote info.
                if (remote.versionCode > localVc) Result.success(remote) else Result.success(null)
            } catch (e: Exception) {
                Result.failure(e)
            }
            // The callback runs on the main thread, so it may touch UI, and it always runs after
            // check has returned.
            Handler(Looper.getMainLooper()).post { callback(result) }
        }, "update-check").start()
    }

    /** 在浏览器打开托管页面（手动更新入口） */
    fun openHome(context: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser; exceptions
            // such as no handler for the URL are swallowed, so this method never throws.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(HOME_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
        }
    }

    /** 在浏览器打开下载地址，失败时改为打开托管页面 */
    fun openDownload(context: Context, info: UpdateInfo) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // A malformed or unhandled download URL falls back to the hosted page.
            openHome(context)
        }
    }
}
