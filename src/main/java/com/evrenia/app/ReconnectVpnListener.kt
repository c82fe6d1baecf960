/*
 * Waits for VPN state IDLE or ERROR, then removes the listener held in the shared reference, which
 * must already be set, and reconnects on the UI thread.
 */
package com.evrenia.app

import kotlin.jvm.internal.Ref

internal class ReconnectVpnListener(
    private val listener: Ref.ObjectRef<(VpnStatus.State) -> Unit>,
    private val activity: MainActivity,
) : (VpnStatus.State) -> Unit {
    override fun invoke(s: VpnStatus.State) {
        if (s == VpnStatus.State.IDLE || s == VpnStatus.State.ERROR) {
            VpnStatus.removeStateListener(listener.element!!)
            activity.runOnUiThread { activity.connect() }
        }
    }
}
