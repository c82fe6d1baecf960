/*
 * Starts the update download, naming the file from the version, e.g. 1.2 gives
 * EvreNia_v1.2_Universal.apk.
 */
package com.evrenia.app

internal class DownloadAction(
    private val info: UpdateChecker.UpdateInfo,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val desired = "EvreNia_v" + info.versionName + "_Universal.apk"
        activity.showDownloadDialog(info.downloadUrl, desired) }
}
