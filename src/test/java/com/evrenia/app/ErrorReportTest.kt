package com.evrenia.app

import com.evrenia.stubs.WebStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val mailbox by lazy { tmp.newFolder("mail") }
    private val relay by lazy { WebStandIn(tmp.newFolder("www"), mailbox) }
    private val pending get() = File(app.filesDir, "pending_report.txt")

    private fun relayUp() = System.setProperty("evrenia.relayUrl", "${relay.url}/report")
    private fun relayDown() = System.setProperty("evrenia.relayUrl",
        "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/report")
    private fun reports() = mailbox.listFiles()!!.map { it.readText() }

    @After fun stop() { relay.stop(); System.clearProperty("evrenia.relayUrl") }

    @Test
    fun manualReportReachesTheRelayOrWaitsForTheNextStart() {
        relayUp()
        val activity = startMain()
        VpnStatus.log("最近的一行日志")
        activity.click(R.id.btn_report_error)
        awaitToast("正在上报错误日志…")
        idleUntil(what = "report") { reports().size == 1 }
        val body = reports()[0]
        assertTrue(body.startsWith("Subject: EvreNia 错误上报"))
        for (part in listOf("设备型号: ", "Android版本: ", "用户手动触发上报", "最近的一行日志")) assertTrue(part, body.contains(part))

        relayDown()
        activity.click(R.id.btn_report_error)
        idleUntil(what = "pending report") { pending.exists() }
        assertTrue(pending.readText().contains("用户手动触发上报"))

        relayUp()
        (app as EvreNiaApp).onCreate()
        idleUntil(what = "resend") { !pending.exists() }
        assertEquals(2, reports().size)
    }

    @Test
    fun testReportSaysWhetherItWasSent() {
        val activity = startMain()
        for ((up, toast) in listOf(true to "测试报告已发送，请查收邮箱", false to "发送失败，请检查网络后重试")) {
            if (up) relayUp() else relayDown()
            activity.click(R.id.btn_report_settings)
            latestDialog().press(R.id.dlg_buttons, app.getString(R.string.report_settings_test))
            awaitToast(toast)
        }
        assertEquals(1, reports().size)
        assertTrue(reports()[0].contains("测试邮件"))
    }

    @Test
    fun crashIsLoggedReportedAndHandedOn() {
        relayDown()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            CrashHandler.install(app)
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, handed)
            val log = CrashHandler.read(app)
            assertTrue(log.startsWith("===== 崩溃 "))
            assertTrue(log.contains("java.lang.IllegalStateException: boom"))
            assertTrue(pending.readText().contains("IllegalStateException: boom"))
            CrashHandler.clear(app)
            assertEquals("", CrashHandler.read(app))
            assertFalse(File(app.filesDir, "crash.log").exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
