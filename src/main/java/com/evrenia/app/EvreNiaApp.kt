/*
 * Runs once per process at startup: preferences first, then crash handling, then flushing pending
 * error reports.
 */
package com.evrenia.app

import android.app.Application

/**
 * 应用程序入口。
 * 初始化偏好设置，安装全局崩溃处理器 ([CrashHandler])，并处理待上报的错误。
 */
class EvreNiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 先初始化 AppPrefs，再执行后续依赖它的操作。
        AppPrefs.init(this)
        CrashHandler.install(this)
        ErrorReporter.flushPending(this)
    }
}
