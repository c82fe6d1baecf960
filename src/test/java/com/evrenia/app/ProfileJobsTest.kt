package com.evrenia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.evrenia.stubs.WebStandIn
import java.io.File
import org.junit.After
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val web by lazy { WebStandIn(tmp.newFolder("www"), tmp.newFolder("mail")) }

    @After fun stop() = web.stop()

    private fun serve(name: String, nodes: Int): String {
        val base = web.url
        File(tmp.root, "www/$name").writeText("# MySub\nproxies:\n" + (1..nodes).joinToString("") {
            "  - {name: n$it, type: ss, server: 127.0.0.1, port: 1$it, cipher: aes-128-gcm, password: p}\n"
        } + "proxy-groups:\n  - {name: PROXY, type: select, proxies: [n1]}\nrules:\n  - MATCH,PROXY\n")
        return "$base/$name"
    }

    private fun enterUrl(activity: MainActivity, url: String) {
        activity.click(R.id.btn_url)
        val dialog = latestDialog() as AlertDialog
        fun find(v: android.view.View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun importByUrl() {
        val activity = startMain()
        val url = serve("sub.yaml", 2)
        enterUrl(activity, url)
        awaitToast("导入成功: MySub.yaml（2 节点）")
        val saved = File(app.filesDir, "profiles/MySub.yaml").readText()
        assertTrue(saved.contains("mixed-port: 7890"))
        assertTrue(saved.contains("external-controller: 127.0.0.1:9090"))
        assertTrue(saved.indexOf("name: GLOBAL") < saved.indexOf("name: 自动测速"))
        assertTrue(saved.indexOf("name: 自动测速") < saved.indexOf("name: PROXY"))
        assertEquals("MySub.yaml", ProfileManager.current(app)!!.name)
        assertEquals("MySub", activity.findViewById<Spinner>(R.id.spinner_profile).selectedItem)
        assertEquals("当前配置: MySub", activity.text(R.id.tv_profile))
        assertEquals(url, AppPrefs.subscriptionUrl)

        ShadowToast.reset()
        enterUrl(activity, "   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())

        enterUrl(activity, "${web.url}/missing.yaml")
        awaitToast("导入失败: HTTP 404")
        assertEquals(listOf("MySub.yaml"), ProfileManager.list(app).map { it.name })
    }

    @Test
    fun importByQrCode() {
        val activity = startMain()
        activity.click(R.id.btn_scan)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component!!.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", serve("qr.yaml", 3)))
        awaitToast("导入成功: MySub.yaml（3 节点）")
    }

    private val links = listOf(
        "ss://" + android.util.Base64.encodeToString("aes-256-gcm:pw".toByteArray(), android.util.Base64.NO_WRAP) + "@1.2.3.4:8388#SS%E8%8A%82%E7%82%B9",
        "vmess://" + android.util.Base64.encodeToString("""{"ps":"VM","add":"v.example","port":443,"id":"uuid-1","aid":0}""".toByteArray(), android.util.Base64.NO_WRAP),
        "vless://uuid-2@vl.example:443?security=tls#VL",
        "trojan://secret@tr.example:443#TR",
        "hysteria2://pass@hy.example:8443?sni=x#HY",
        "vless://no-at-sign"
    ).joinToString("\n")

    private fun pickFile(activity: MainActivity, name: String, text: String) {
        val file = File(app.filesDir, "exports/$name").apply { parentFile!!.mkdirs(); writeText(text) }
        activity.click(R.id.btn_file)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = FileProvider.getUriForFile(app, "com.evrenia.app.fileprovider", file)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importShareLinksFromAFile() {
        val activity = startMain()
        pickFile(activity, "links.txt", links)
        awaitToast("导入成功: links.txt.yaml（5 节点）")
        val yaml = org.yaml.snakeyaml.Yaml().load<Map<String, List<Map<String, Any>>>>(
            File(app.filesDir, "profiles/links.txt.yaml").readText())
        assertEquals(listOf("SS节点", "VM", "VL", "TR", "HY"), yaml["proxies"]!!.map { it["name"] })
        assertTrue(yaml["proxy-groups"]!!.any { it["name"] == "PROXY" && it["type"] == "select" })

        pickFile(activity, "links64.txt", android.util.Base64.encodeToString(links.toByteArray(), android.util.Base64.DEFAULT))
        awaitToast("导入成功: links64.txt.yaml（5 节点）")
    }

    @Test
    fun selectAndDeleteProfiles() {
        val activity = startMain()
        activity.click(R.id.btn_delete_profile)
        awaitToast(app.getString(R.string.no_profile))

        ConfigImporter.importContent(app, "first", "proxies:\n  - {name: a, type: ss, server: s, port: 1}\n")
        File(app.filesDir, "profiles/first.yaml").setLastModified(System.currentTimeMillis() - 60_000)
        ConfigImporter.importContent(app, "second", "proxies:\n  - {name: b, type: ss, server: s, port: 1}\n")
        val screen = startMain()
        val spinner = screen.findViewById<Spinner>(R.id.spinner_profile)
        assertEquals("second", spinner.selectedItem)
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("first.yaml", ProfileManager.current(app)!!.name)
        assertEquals("当前配置: first", startMain().text(R.id.tv_profile))

        screen.click(R.id.btn_delete_profile)
        val dialog = latestDialog() as AlertDialog
        assertEquals("确定删除配置「first」吗？", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast(app.getString(R.string.delete_profile_success))
        assertFalse(File(app.filesDir, "profiles/first.yaml").exists())
        assertEquals("second.yaml", ProfileManager.current(app)!!.name)
        assertEquals("当前配置: second", screen.text(R.id.tv_profile))
    }

    @Test
    fun updateSubscription() {
        val activity = startMain()
        activity.click(R.id.btn_update)
        awaitToast(app.getString(R.string.no_subscription_url))

        AppPrefs.subscriptionUrl = serve("sub.yaml", 2)
        serve("sub.yaml", 4)
        activity.click(R.id.btn_update)
        awaitToast("更新成功: 4 节点")
    }

    @Test
    fun exportConfig() {
        val activity = startMain()
        activity.click(R.id.btn_export_config)
        awaitToast("暂无配置可导出")

        serve("sub.yaml", 2)
        ConfigImporter.importContent(app, "home", File(tmp.root, "www/sub.yaml").readText())
        activity.click(R.id.btn_export_config)
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        assertEquals("evrenia_config_home.yaml", create.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = tmp.newFile("out.yaml")
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        awaitToast(app.getString(R.string.export_config_saved))
        val text = out.readText()
        assertTrue(text.contains("proxies:") && text.contains("proxy-groups:") && text.contains("rules:"))
        for (gone in listOf("mixed-port", "dns:", "tun:", "自动测速", "external-controller")) assertFalse(gone, text.contains(gone))
    }

    @Test
    fun exportLogs() {
        val activity = startMain()
        VpnStatus.clearLogs()
        activity.click(R.id.btn_export_log)
        awaitToast("暂无日志")

        VpnStatus.log("一行测试日志")
        activity.click(R.id.btn_export_log)
        idleUntil(what = "share chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.evrenia.app.fileprovider", uri.authority)
        val file = File(app.getExternalFilesDir(null), "logs/" + uri.lastPathSegment)
        assertTrue(file.name.matches(Regex("evrenia_log_\\d{8}_\\d{6}\\.txt")))
        val text = file.readText()
        assertTrue(text.startsWith("EvreNia 运行日志\n"))
        assertTrue(text.contains("一行测试日志"))
    }
}
