/*
 * Empty parameterless callback that does nothing when invoked.
 */
package com.evrenia.app

internal object DownloadDoneDismissAction : () -> Unit {
    override fun invoke() {
         }
}
