/*
 * Callback that forwards to ApkDownloader.cancel to stop the download.
 */
package com.evrenia.app

internal object DownloadCancelAction : () -> Unit {
    override fun invoke() {
        ApkDownloader.cancel() }
}
