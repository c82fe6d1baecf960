/*
 * Drives the in-app update flow end to end against a local web server. publish writes an APK and a
 * version file into the served folder and points the evrenia.versionUrl property at it.
 * MainActivity then checks that URL when the button is pressed, or silently at start. The tests
 * follow the offer dialog and the download dialog with its install, save and cancel buttons, and
 * the outcomes when there is no newer version, no version file or no server. Waits use idleUntil
 * because checks and downloads run off the main thread.
 */
package com.evrenia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.evrenia.stubs.WebStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * TemporaryFolder gives each test a fresh root that is deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on first use inside a test, after the rule has made the temporary root.
     */
    private val www by lazy { tmp.newFolder("www") }
    private val web by lazy { WebStandIn(www, tmp.newFolder("mail")) }
    /**
     * 200,000 bytes of a repeating pattern (index times 31, truncated to a byte), so a
     * byte-for-byte comparison catches truncation or shifted data.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }

    /**
     * System properties outlive a test, so the URL is cleared; otherwise the next test would check
     * against a stopped server.
     */
    @After fun stop() { web.stop(); System.clearProperty("evrenia.versionUrl") }

    /**
     * A code of 2 brings the update offer and 1 brings the up-to-date toast, as the tests below
     * show.
     */
    private fun publish(versionCode: Int, download: String = "${web.url}/app.apk") {
        File(www, "app.apk").writeBytes(apk)
        File(www, "version.json").writeText(
            """{"versionCode":$versionCode,"versionName":"1.1.0","downloadUrl":"$download","notes":"修复若干问题"}""")
        // Set last, after both files exist, so a check never reads the URL before its files are
        // there.
        System.setProperty("evrenia.versionUrl", "${web.url}/version.json")
    }

    /**
     * The button is disabled and shows the checking text at once on click, before any network
     * answer.
     */
    private fun checkManually(activity: MainActivity) {
        val button = activity.findViewById<Button>(R.id.btn_check_update)
        button.performClick()
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.update_checking), button.text)
    }

    /**
     * Counts only a dialog that is still showing and whose title view holds the given string, so
     * an older dismissed dialog does not satisfy the wait.
     */
    private fun awaitDialog(title: Int) = idleUntil(what = "dialog") {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(R.id.dlg_title)?.text == app.getString(title)
    }

    private fun startDownload(activity: MainActivity) {
        checkManually(activity)
        awaitDialog(R.string.update_dialog_title)
        latestDialog().press(R.id.dlg_buttons, app.getString(R.string.update_download))
    }

    @Test
    fun newerVersionDownloadsInstallsAndSaves() {
        publish(2)
        val activity = startMain()
        checkManually(activity)
        awaitDialog(R.string.update_dialog_title)
        val offer = latestDialog()
        assertTrue(offer.findViewById<TextView>(R.id.dlg_message).text.endsWith("修复若干问题"))
        assertEquals(listOf(R.string.update_download, R.string.update_visit_site, R.string.dialog_cancel).map { app.getString(it) },
            offer.buttons(R.id.dlg_buttons).map { it.text.toString() })
        // The button is enabled again once the offer is shown.
        assertTrue(activity.findViewById<Button>(R.id.btn_check_update).isEnabled)

        offer.press(R.id.dlg_buttons, app.getString(R.string.update_download))
        val progress = latestDialog()
        // The percent label switches to a fixed completion text when the download ends, and the
        // bar is at 100.
        idleUntil(what = "download") { progress.findViewById<TextView>(R.id.dl_pct).text == "下载完成" }
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.dl_bar).progress)
        // Binds the first two buttons after checking the texts and order of all three.
        val (install, save, _) = progress.buttons(R.id.dl_buttons).also {
            assertEquals(listOf(R.string.btn_install, R.string.btn_save_apk, R.string.btn_cancel).map { id -> app.getString(id) },
                it.map { b -> b.text.toString() })
        }

        // Install starts a VIEW intent with a content URI and the APK MIME type, so the file is
        // handed over through a provider and not as a file path.
        install.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", view.type)

        save.performClick()
        // Save asks for a new document whose suggested name is built from version name 1.1.0.
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals("EvreNia_v1.1.0_Universal.apk", create.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = tmp.newFile("saved.apk")
        // Answering with a file URI makes the app copy the download there; the copy is compared
        // byte for byte once the saved toast appears.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        awaitToast(app.getString(R.string.download_saved))
        assertArrayEquals(apk, out.readBytes())
    }

    @Test
    fun checkOutcomesWithoutAnUpdate() {
        publish(1)
        val activity = startMain()
        checkManually(activity)
        awaitToast(app.getString(R.string.update_latest))

        // With the version file deleted from the served folder, the check reports failure.
        File(www, "version.json").delete()
        checkManually(activity)
        awaitToast(app.getString(R.string.update_check_failed))

        // Toasts are reset so the next wait cannot be satisfied by the earlier identical failure
        // toast.
        ShadowToast.reset()
        // A ServerSocket on port 0 is bound and closed at once, leaving a free port with nothing
        // listening, so the connection is refused.
        System.setProperty("evrenia.versionUrl", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/version.json")
        checkManually(activity)
        awaitToast(app.getString(R.string.update_check_failed))
    }

    @Test
    fun silentCheckAtStartSpeaksOnlyOfANewerVersion() {
        publish(1)
        startMain()
        // Moves the main looper's virtual clock ahead so a start-time check it has scheduled runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        // Then lets real time pass with the looper idled, so a background check can finish; a
        // same-version result must show neither toast nor dialog.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(null, ShadowDialog.getLatestDialog())

        // A second start, with a newer version published, shows the offer without any button
        // press.
        publish(2)
        startMain()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        awaitDialog(R.string.update_dialog_title)
    }

    @Test
    fun cancelStopsASlowDownload() {
        // A server that announces 1,000,000 bytes but sends 1000 bytes every 20 ms, so a full
        // download would take about 20 seconds and stays in progress.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/slow.apk") { ex ->
                ex.sendResponseHeaders(200, 1_000_000)
                try { repeat(1000) { ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush(); Thread.sleep(20) } }
                catch (_: Exception) {}
                ex.close()
            }
            // A thread pool keeps the sleeping handler from blocking other requests.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        publish(2, "http://127.0.0.1:${slow.address.port}/slow.apk")
        val activity = startMain()
        startDownload(activity)
        val progress = latestDialog()
        // Waits until a percentage shows, so cancel hits a download that is running.
        idleUntil(what = "progress") { progress.findViewById<TextView>(R.id.dl_pct).text.endsWith("%") }
        progress.press(R.id.dl_buttons, app.getString(R.string.btn_cancel))
        assertFalse(progress.isShowing)
        // Cancel must also delete the partial file in the cache, whose name comes from the version
        // name.
        val file = File(app.cacheDir, "apk/EvreNia_v1.1.0_Universal.apk")
        idleUntil(what = "download to stop") { !file.exists() }
        slow.stop(0)
    }

    @Test
    fun missingApkShowsTheFailure() {
        publish(2, "${web.url}/missing.apk")
        val activity = startMain()
        startDownload(activity)
        val progress = latestDialog()
        idleUntil(what = "failure") { progress.findViewById<TextView>(R.id.dl_pct).text == "下载失败" }
        // A missing APK shows the failure text, and the detail line shows the HTTP status.
        assertEquals("HTTP 404", progress.findViewById<TextView>(R.id.dl_detail).text)
    }
}
