/*
 * Installs a process-wide uncaught exception handler that appends each crash's stack trace to
 * filesDir/crash.log, forwards the crash to ErrorReporter, then passes it to the previously
 * installed handler; read and clear work on the same file.
 */
package com.evrenia.app

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 轻量崩溃抓取。
 *
 * 把未捕获异常的完整堆栈追加写到 filesDir/crash.log，可通过 read 读出、clear 清除。
 */
object CrashHandler {

    private const val FILE_NAME = "crash.log"

    fun install(context: Context) {
        val appCtx = context.applicationContext
        // The old handler is captured before it is replaced so the chain still ends in normal
        // crash handling; if there was none, nothing runs after ErrorReporter.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // Entries are appended and never rotated, each headed by epoch milliseconds and
                // the thread name.
                val line = "===== 崩溃 ${System.currentTimeMillis()} =====\n" +
                        "线程: ${thread.name}\n${sw}\n"
                File(appCtx.filesDir, FILE_NAME).appendText(line, Charsets.UTF_8)
            } catch (_: Throwable) {
            }
            // 交给 ErrorReporter 处理
            try {
                // Each step has its own catch, so a failing log write or reporter still lets the
                // previous handler run.
                ErrorReporter.onCrash(appCtx, thread, e)
            } catch (_: Throwable) {
            }
            // 交还原有的默认处理
            prev?.uncaughtException(thread, e)
        }
    }

    fun read(context: Context): String {
        return try {
            val f = File(context.applicationContext.filesDir, FILE_NAME)
            // A missing file and a read error both yield an empty string.
            if (f.exists()) f.readText(Charsets.UTF_8) else ""
        } catch (_: Exception) {
            ""
        }
    }

    fun clear(context: Context) {
        try {
            File(context.applicationContext.filesDir, FILE_NAME).delete()
        } catch (_: Exception) {
        }
    }
}
