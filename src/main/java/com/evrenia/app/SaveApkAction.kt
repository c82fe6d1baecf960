/*
 * Stores the APK and its name in the activity before opening the save picker, so the picker result
 * can find them. Launch errors are shown as a toast.
 */
package com.evrenia.app

import java.io.File

internal class SaveApkAction(
    private val activity: MainActivity,
    private val apk: File,
    private val fileName: String,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.pendingApk = apk to fileName
            activity.apkSaveLauncher.launch(fileName)
        } catch (e: Exception) {
            activity.toast("无法打开保存界面: ${e.message}")
        }
    }
}
