/*
 * No-op callback; invoking it performs no work of its own.
 */
package com.evrenia.app

internal object DownloadDoneCloseAction : () -> Unit {
    override fun invoke() {
         }
}
