/*
 * Parameterless callback with an empty body; invoking it has no effect.
 */
package com.evrenia.app

internal object CompatDialogAction : () -> Unit {
    override fun invoke() {
         }
}
