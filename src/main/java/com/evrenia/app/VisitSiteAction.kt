/*
 * Callback that opens the homepage through the activity.
 */
package com.evrenia.app

internal class VisitSiteAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openHomepage() }
}
