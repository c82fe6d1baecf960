/*
 * No-op callback; CheckUpdateCallback passes it as the cancel button action.
 */
package com.evrenia.app

internal object CancelAction : () -> Unit {
    override fun invoke() {
         }
}
