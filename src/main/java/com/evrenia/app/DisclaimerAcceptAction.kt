/*
 * Callback that records in AppPrefs that the disclaimer was accepted.
 */
package com.evrenia.app

internal object DisclaimerAcceptAction : () -> Unit {
    override fun invoke() {
        AppPrefs.setDisclaimerAccepted(true) }
}
