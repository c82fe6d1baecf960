/*
 * Callback that hands the given APK file to ApkDownloader.install with the activity.
 */
package com.evrenia.app

import java.io.File

internal class DownloadInstallAction(
    private val activity: MainActivity,
    private val apk: File,
) : () -> Unit {
    override fun invoke() {
        ApkDownloader.install(activity, apk) }
}
