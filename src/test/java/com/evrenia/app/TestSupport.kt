package com.evrenia.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until cond holds, while the app's own threads work. */
fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}\n${VpnStatus.logsText().takeLast(1500)}")
        Thread.sleep(20)
    }
}

fun awaitToast(text: String) = idleUntil(what = "toast $text") { ShadowToast.showedToast(text) }

/** Starts MainActivity past the disclaimer, as a returning user. */
fun startMain(): MainActivity {
    // FileProvider caches its roots statically, and each Robolectric test has other folders.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    AppPrefs.setDisclaimerAccepted(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The buttons a scroll or download dialog holds, by their texts. */
fun Dialog.buttons(holder: Int): List<Button> {
    val group = findViewById<ViewGroup>(holder)
    return (0 until group.childCount).map { group.getChildAt(it) as Button }
}

fun Dialog.press(holder: Int, text: String) {
    buttons(holder).first { it.text == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
