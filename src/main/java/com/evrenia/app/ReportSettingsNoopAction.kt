/*
 * Callback whose invoke body is empty, so calling it changes nothing.
 */
package com.evrenia.app

internal object ReportSettingsNoopAction : () -> Unit {
    override fun invoke() {
         }
}
