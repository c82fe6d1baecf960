/*
 * Hosts the app's single screen for a VPN-based proxy client and routes each button to a helper
 * object: ProfileManager and ConfigImporter for profiles, NodeSelector and ModeManager for the
 * running core, ClashVpnService for connecting, UpdateChecker and ApkDownloader for updates. Slow
 * work (downloads, imports, node and mode calls) runs on plain threads or a small pool, and every
 * view change is posted back with runOnUiThread. VpnStatus is the shared state: the activity
 * listens to it to redraw the toggle and reads it to decide whether node and mode changes apply
 * now. Pickers that write a file keep their payload in a pending field between launch and result.
 */
package com.evrenia.app

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {

    private lateinit var btnToggle: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvProfile: TextView
    private lateinit var btnExportLog: Button
    private lateinit var btnReportError: Button
    private lateinit var btnReportSettings: Button
    private lateinit var btnExportConfig: Button
    private lateinit var spinner: Spinner
    private lateinit var tvCoreVersion: TextView
    private lateinit var tvAppVersion: TextView
    private lateinit var tvScreenShape: TextView
    private lateinit var btnLayout: Button
    internal lateinit var btnCheckUpdate: Button
    private lateinit var btnHomepage: Button
    private lateinit var btnCompat: Button
    private lateinit var btnScan: Button
    private lateinit var btnUrl: Button
    private lateinit var btnFile: Button
    private lateinit var btnNodes: Button
    private lateinit var btnUpdate: Button
    private lateinit var rgMode: RadioGroup
    private lateinit var rbGlobal: RadioButton
    private lateinit var rbRule: RadioButton
    private lateinit var rbDirect: RadioButton
    private lateinit var tvFeedback: TextView
    private lateinit var tvDisclaimer: TextView
    private lateinit var btnDeleteProfile: Button
    /**
     * Kept in the same order as the spinner's adapter entries, so a spinner position indexes
     * straight into this list; refreshProfiles replaces both together.
     */
    private var profileFiles: List<File> = emptyList()

    /** 内置代理名（非用户节点），测速时跳过 */
    private val builtinProxies = setOf("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE", "GLOBAL")

    /**
     * Stored in a field so onDestroy can remove the same lambda instance; runOnUiThread lets
     * updateStatus touch views whichever thread reports the state.
     */
    private val stateListener: (VpnStatus.State) -> Unit = { state ->
        runOnUiThread { updateStatus(state) }
    }

    // 扫码
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // Only the first 60 characters reach the log, so a long subscription link does not
            // flood it; the full text is still imported.
            appendLog("扫码结果: ${result.contents.take(60)}…")
            importUrl(result.contents)
        }
    }

    // 文件选择
    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) importFile(uri)
    }

    // 导出配置：写入用户选择的位置
    private var pendingExport: ConfigExporter.Prepared? = null
    /**
     * The document picker only returns a Uri, so the content prepared before launch is parked in
     * pendingExport and picked up here.
     */
    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        val prepared = pendingExport
        // Cleared before the null check so a cancelled picker (uri == null) also drops the
        // prepared content and a later result cannot reuse it.
        pendingExport = null
        if (uri != null && prepared != null) {
            val ok = ConfigExporter.writeToUri(this, uri, prepared.content)
            toast(getString(if (ok) R.string.export_config_saved else R.string.export_config_failed))
        }
    }

    // 另存为 APK：下载到本地后选位置保存
    internal var pendingApk: Pair<File, String>? = null
    /**
     * Same handoff as exportLauncher: showDownloadDialog stores the downloaded file and its name
     * in pendingApk, then launches this picker to copy it out.
     */
    internal val apkSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.android.package-archive")
    ) { uri ->
        val pending = pendingApk
        // Cleared first so a cancelled save leaves no stale file reference for the next launch.
        pendingApk = null
        if (uri != null && pending != null) {
            val ok = ApkDownloader.saveToUri(this, pending.first, uri)
            toast(getString(if (ok) R.string.download_saved else R.string.download_save_failed))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before anything else here, because every later step reads the lateinit view
        // fields it fills.
        bindViews()
        applyLayout()
        btnLayout.setOnClickListener { showLayoutDialog() }
        btnCheckUpdate.setOnClickListener { checkUpdate(auto = false) }
        btnHomepage.setOnClickListener { openHomepage() }
        btnCompat.setOnClickListener { showCompatDialog() }
        tvFeedback.setOnClickListener { sendFeedbackEmail() }
        tvDisclaimer.text = getString(R.string.disclaimer_content, getString(R.string.feedback_email))

        // Checked on every creation, so the dialog keeps returning until the agree button sets the
        // flag.
        if (!AppPrefs.disclaimerAccepted) {
            showDisclaimerDialog()
        }

        refreshProfiles()
        // Draws the current state once before subscribing, since the listener only reports later
        // changes.
        updateStatus(VpnStatus.state)
        VpnStatus.addStateListener(stateListener)

        btnExportLog.setOnClickListener { exportLogs() }
        btnReportError.setOnClickListener {
            toast("正在上报错误日志…")
            ErrorReporter.reportManually(this)
        }
        btnReportSettings.setOnClickListener { showReportSettingsDialog() }
        // ConfigExporter.prepare returning null means there is nothing to export; otherwise the
        // content waits in pendingExport while the user picks a destination named after
        // prepared.fileName.
        btnExportConfig.setOnClickListener {
            try {
                val prepared = ConfigExporter.prepare(this)
                if (prepared == null) {
                    toast("暂无配置可导出")
                } else {
                    pendingExport = prepared
                    exportLauncher.launch(prepared.fileName)
                }
            } catch (e: Exception) {
                toast("导出失败: ${e.message}")
            }
        }

        // CONNECTING counts as active, so a tap during a slow connect cancels it; IDLE, ERROR and
        // any other state start a connection.
        btnToggle.setOnClickListener {
            when (VpnStatus.state) {
                VpnStatus.State.CONNECTED, VpnStatus.State.CONNECTING -> stopVpn()
                else -> connect()
            }
        }
        btnScan.setOnClickListener { startScan() }
        btnUrl.setOnClickListener { showUrlDialog() }
        btnFile.setOnClickListener { fileLauncher.launch(arrayOf("*/*")) }
        btnNodes.setOnClickListener { showNodeDialog() }
        btnUpdate.setOnClickListener { updateSubscription() }
        btnDeleteProfile.setOnClickListener { deleteProfile() }
        setupModeSelector()

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The bounds check guards against a position outside profileFiles; the chosen
                // file's name becomes the current profile, which connect() later reads.
                if (pos in profileFiles.indices) {
                    ProfileManager.setCurrent(profileFiles[pos].name)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 内核信息
        val abi = Build.SUPPORTED_ABIS.firstOrNull()
        appendLog("内核版本: mihomo v1.19.34（${abi ?: "unknown"} / 32+64 位通用）")
        appendLog("支持协议: SS/SSR/VMess/VLESS/Trojan/Hysteria/Hysteria2/TUIC/SSH/Snell/Naive/WireGuard 等")

        // On Android 13 and newer this asks for the notification permission once per creation if
        // it is not granted; the delayed update check is scheduled after it.
        requestNotificationPermissionIfNeeded()

        // 进入软件后延迟 1.5s 静默检测一次更新
        btnCheckUpdate.postDelayed({ checkUpdate(auto = true) }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal VpnStatus would keep calling into a destroyed activity and its
        // views.
        VpnStatus.removeStateListener(stateListener)
    }

    private fun bindViews() {
        btnToggle = findViewById(R.id.btn_toggle)
        tvStatus = findViewById(R.id.tv_status)
        tvProfile = findViewById(R.id.tv_profile)
        btnExportLog = findViewById(R.id.btn_export_log)
        btnReportError = findViewById(R.id.btn_report_error)
        btnReportSettings = findViewById(R.id.btn_report_settings)
        btnExportConfig = findViewById(R.id.btn_export_config)
        spinner = findViewById(R.id.spinner_profile)
        tvCoreVersion = findViewById(R.id.tv_core_version)
        tvAppVersion = findViewById(R.id.tv_app_version)
        tvScreenShape = findViewById(R.id.tv_screen_shape)
        btnLayout = findViewById(R.id.btn_layout)
        btnCheckUpdate = findViewById(R.id.btn_check_update)
        btnHomepage = findViewById(R.id.btn_homepage)
        btnCompat = findViewById(R.id.btn_compat)
        btnScan = findViewById(R.id.btn_scan)
        btnUrl = findViewById(R.id.btn_url)
        btnFile = findViewById(R.id.btn_file)
        btnNodes = findViewById(R.id.btn_nodes)
        btnUpdate = findViewById(R.id.btn_update)
        btnDeleteProfile = findViewById(R.id.btn_delete_profile)
        rgMode = findViewById(R.id.rg_mode)
        rbGlobal = findViewById(R.id.rb_global)
        rbRule = findViewById(R.id.rb_rule)
        rbDirect = findViewById(R.id.rb_direct)
        tvFeedback = findViewById(R.id.tv_feedback)
        tvDisclaimer = findViewById(R.id.tv_disclaimer)
        tvCoreVersion.text = getString(R.string.core_version)
        // Falls back to "unknown" through currentVersionName when the package info has no version
        // name or cannot be read.
        tvAppVersion.text = getString(R.string.app_version_format, currentVersionName())
    }

    /** 应用界面布局缩放 */
    private fun applyLayout() {
        // Applies the resolved layout scale first, then shows the resolved mode's label on the
        // info text and the layout button.
        WatchLayout.apply(this)
        val mode = WatchLayout.resolve(this)
        tvScreenShape.text = "当前布局: ${mode.label}（点上方按钮切换）"
        btnLayout.text = "界面布局: ${mode.label}"
    }

    /** 检测更新（auto=进入软件静默检测；否则为手动点击，会反馈结果） */
    private fun checkUpdate(auto: Boolean) {
        // Only a manual check locks the button and shows progress; the silent startup check leaves
        // the UI untouched.
        if (!auto) {
            btnCheckUpdate.isEnabled = false
            btnCheckUpdate.text = getString(R.string.update_checking)
        }
        // CheckUpdateCallback restores the button and shows the dialog or the outcome.
        UpdateChecker.check(this, CheckUpdateCallback(auto, this))
    }

    /**
     * Any failure to read the package info yields "unknown" instead of an exception.
     */
    internal fun currentVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
    } catch (e: Exception) { "unknown" }

    /** 打开主页 */
    internal fun openHomepage() {
        UpdateChecker.openHome(this)
    }

    private fun showLayoutDialog() {
        val names = resources.getStringArray(R.array.layout_modes)
        val modes = WatchLayout.Mode.values()
        // indexOf gives -1 when the resolved mode is not in the array, which leaves no item
        // preselected in the list.
        val current = modes.indexOf(WatchLayout.resolve(this))
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_dialog_title)
            .setSingleChoiceItems(names, current) { dialog, which ->
                if (which in modes.indices) {
                    AppPrefs.setLayoutMode(modes[which].pref)
                    applyLayout()
                    toast("已切换: ${modes[which].label}")
                }
                // Dismisses on any tap, including one that fails the index check, so a single
                // choice always closes the list.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    internal fun connect() {
        val current = ProfileManager.current(this)
        // Without a current profile there is nothing to start, so the VPN permission is not even
        // requested.
        if (current == null) {
            toast("请先导入订阅配置")
            return
        }
        // VpnService.prepare returns null when the user already granted VPN access; otherwise the
        // returned intent must be shown and approved before the service may start.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPrepareLauncher.launch(intent)
        } else {
            startVpnService()
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the activity
     * result API requires.
     */
    private val vpnPrepareLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) startVpnService()
            else toast("已取消 VPN 授权")
        }

    private fun startVpnService() {
        val intent = Intent(this, ClashVpnService::class.java).apply {
            action = "com.evrenia.app.action.CONNECT"
        }
        // From Android O a background start of a service must go through startForegroundService,
        // which obliges the service to promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun stopVpn() {
        // Disconnect goes through the same service with a different action string.
        val intent = Intent(this, ClashVpnService::class.java).apply {
            action = "com.evrenia.app.action.DISCONNECT"
        }
        startService(intent)
    }

    private fun startScan() {
        val options = ScanOptions()
            .setPrompt("扫描订阅二维码")
            .setBeepEnabled(true)
            .setOrientationLocked(false)
            .setDesiredBarcodeFormats("QR_CODE") // 只识别二维码
        scanLauncher.launch(options)
    }

    private fun showUrlDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.url_hint)
            // The URI input type gives a keyboard suited to typing links.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.url_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val url = input.text.toString().trim()
                // Blank or whitespace-only input is ignored without a message.
                if (url.isNotEmpty()) importUrl(url)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showNodeDialog() {
        Thread {
            // Reading the groups happens off the UI thread; the decision between zero, one or
            // several groups is made back on it.
            val groups = NodeSelector.readGroups(this)
            runOnUiThread {
                if (groups.isEmpty()) {
                    toast("当前配置没有可选择的节点")
                    return@runOnUiThread
                }
                if (groups.size == 1) {
                    // 只有一个节点组，直接显示列表（并可测速）
                    showNodeListDialog(groups.first())
                } else {
                    // 多个节点组，先让用户选组
                    val names = groups.map { it.name }
                    AlertDialog.Builder(this)
                        .setTitle(R.string.node_group_title)
                        .setItems(names.toTypedArray()) { _, which ->
                            showNodeListDialog(groups[which])
                        }
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * 显示某个节点组的节点列表，并支持一键测延迟。
     * 内置代理（DIRECT/REJECT 等）不测延迟；用户节点并发测速。
     */
    private fun showNodeListDialog(group: NodeSelector.SelectorGroup) {
        val nodes = group.nodes
        // The current node is looked up only while CONNECTED; in any other state no entry gets a
        // check mark.
        val current = if (VpnStatus.state == VpnStatus.State.CONNECTED)
            NodeSelector.current(group.name) else null
        // 显示列表：当前节点前加勾
        val baseDisplay = nodes.map { if (it == current) "✓ $it" else it }
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, baseDisplay)
        val dialog = AlertDialog.Builder(this)
            .setTitle("${getString(R.string.node_dialog_title)} · ${group.name}")
            .setAdapter(adapter) { _, which -> switchNode(group.name, nodes[which]) }
            .setNegativeButton(R.string.dialog_cancel, null)
            .setNeutralButton(R.string.btn_test_nodes, null) // 占位，下面覆写
            .show()
        // 覆写中性按钮（测速后不关闭对话框）
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            testNodes(nodes, adapter, current)
        }
        // The list is tested once as it opens; each press of the neutral button runs the whole
        // test again.
        testNodes(nodes, adapter, current) // 打开时自动测一次
    }

    /**
     * 并发测每个节点延迟（最多 6 个线程）。
     * 内置代理显示"内置"；用户节点显示 ms 或"超时"。
     */
    private fun testNodes(nodes: List<String>, adapter: ArrayAdapter<String>, current: String?) {
        // Rebuilt from the node list on each run, so earlier results are cleared and entries fill
        // in again as answers arrive.
        val display = nodes.map { (if (it == current) "✓ " else "") + it }.toMutableList()
        // Pool size is the node count capped at 6 and at least 1: 10 nodes use 6 threads, 3 nodes
        // use 3, an empty list still gets the one thread that newFixedThreadPool requires.
        val pool = Executors.newFixedThreadPool(minOf(6, maxOf(1, nodes.size)))
        val pending = AtomicInteger(nodes.size)
        nodes.forEachIndexed { i, name ->
            pool.execute {
                // Names are upper-cased before the lookup, so "direct" and "Direct" also match
                // DIRECT in builtinProxies and are labelled instead of tested.
                val label = if (name.uppercase() in builtinProxies) {
                    "内置" // 策略组/特殊出口，不测延迟
                } else {
                    val d = NodeSelector.delay(name)
                    // A null delay from NodeSelector is shown as a timeout; a number is shown in
                    // milliseconds, for example "HK-1  (83ms)".
                    if (d != null) "${d}ms" else "超时"
                }
                val shown = if (name == current) "✓ $name" else name
                // The display list is only written on the UI thread, so results arriving from
                // several pool threads update it one after another; each write refills the whole
                // adapter.
                runOnUiThread {
                    // The size check guards the index before the write.
                    if (display.size > i) {
                        display[i] = "$shown  ($label)"
                        adapter.clear()
                        adapter.addAll(display)
                        adapter.notifyDataSetChanged()
                    }
                }
                // The task that brings the counter to zero shuts the pool down; shutdown accepts
                // no new tasks and lets running ones finish.
                if (pending.decrementAndGet() == 0) pool.shutdown()
            }
        }
    }

    private fun switchNode(group: String, node: String) {
        toast("正在切换节点…")
        Thread {
            // The selection call runs on a background thread; the result is a Result, so failure
            // comes back as a value rather than a thrown exception.
            val r = NodeSelector.select(group, node)
            runOnUiThread {
                if (r.isSuccess) {
                    toast("已切换: $node")
                    appendLog("节点切换: $node")
                } else {
                    toast("${getString(R.string.switch_node_failed)}: ${r.exceptionOrNull()?.message ?: "未知错误"}")
                }
            }
        }.start()
    }

    /** 初始化代理模式选择器（读取已保存的模式） */
    private fun setupModeSelector() {
        // The saved mode is checked before the listener is attached, so restoring it does not save
        // it again or call applyMode.
        when (ModeManager.load()) {
            ModeManager.GLOBAL -> rbGlobal.isChecked = true
            ModeManager.DIRECT -> rbDirect.isChecked = true
            else -> rbRule.isChecked = true
        }
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.rb_global -> ModeManager.GLOBAL
                R.id.rb_direct -> ModeManager.DIRECT
                else -> ModeManager.RULE
            }
            // The mode is saved even when it cannot be applied now, so the next connection picks
            // it up.
            ModeManager.save(mode)
            applyMode(mode)
        }
    }

    /** 应用代理模式（已连接时实时切换，否则连接后生效） */
    private fun applyMode(mode: String) {
        // Only a CONNECTED core is told about the change; in every other state the saved mode
        // waits for the next connection.
        if (VpnStatus.state != VpnStatus.State.CONNECTED) {
            appendLog("代理模式已设为 ${modeLabel(mode)}（连接后生效）")
            return
        }
        Thread {
            val r = ModeManager.setMode(mode)
            runOnUiThread {
                if (r.isSuccess) {
                    toast("已切换模式: ${modeLabel(mode)}")
                    appendLog("代理模式: ${modeLabel(mode)}")
                } else {
                    toast("模式切换失败: ${r.exceptionOrNull()?.message ?: "未知错误"}")
                }
            }
        }.start()
    }

    /**
     * Unknown mode strings are labelled as rule mode, the same fallback used when saving and
     * restoring.
     */
    private fun modeLabel(mode: String): String = when (mode) {
        ModeManager.GLOBAL -> getString(R.string.mode_global)
        ModeManager.DIRECT -> getString(R.string.mode_direct)
        else -> getString(R.string.mode_rule)
    }

    /** 更新订阅：用已保存的订阅地址重新下载节点 */
    private fun updateSubscription() {
        val url = AppPrefs.subscriptionUrl
        // The URL is stored only by a successful import of an http or https link, so before one
        // there is nothing to update.
        if (url.isEmpty()) {
            toast(getString(R.string.no_subscription_url))
            return
        }
        toast("正在更新节点…")
        appendLog("正在更新订阅: ${url.take(60)}…")
        Thread {
            // The outer catch takes any Throwable from the download and import; the inner one only
            // guards the UI steps, so a failure there is logged and not shown as a failed update.
            try {
                val r = ConfigImporter.importUrl(this, url)
                runOnUiThread {
                    try {
                        toast("${getString(R.string.update_success)}: ${r.proxyCount} 节点")
                        appendLog("订阅已更新: ${r.file.name}（${r.proxyCount} 节点）")
                        refreshProfiles()
                        // VPN 已连接时提示需要重连才能生效
                        if (VpnStatus.state == VpnStatus.State.CONNECTED ||
                            VpnStatus.state == VpnStatus.State.CONNECTING) {
                            toast("节点已更新，请断开后重新连接以生效")
                        }
                    } catch (e: Exception) {
                        appendLog("更新节点回调异常: ${e.message}")
                    }
                }
            } catch (e: Throwable) {
                runOnUiThread { toast("${getString(R.string.update_failed)}: ${e.message}") }
            }
        }.start()
    }

    /** 断开 VPN，断开完成后重新连接以应用新节点 */
    private fun reconnectVpn() {
        appendLog("正在重连以应用新节点…")
        // Declared as a nullable var first so the lambda can refer to itself and unregister once
        // the service reaches IDLE or ERROR.
        var listener: ((VpnStatus.State) -> Unit)? = null
        listener = { state: VpnStatus.State ->
            // 断开完成后重新连接
            if (state == VpnStatus.State.IDLE || state == VpnStatus.State.ERROR) {
                listener?.let { VpnStatus.removeStateListener(it) }
                // connect() runs on the UI thread because it may launch the VPN permission
                // activity.
                runOnUiThread { connect() }
            }
        }
        VpnStatus.addStateListener(listener)
        // The listener is registered before stopping so the state change to IDLE cannot be missed.
        stopVpn()
    }

    private fun importUrl(url: String) {
        toast("正在下载订阅…")
        Thread {
            try {
                // Takes scanned, typed or pasted text alike; ConfigImporter decides what it holds
                // and throws on failure, which the catch below reports.
                val r = ConfigImporter.importUrl(this, url)
                runOnUiThread {
                    toast("${getString(R.string.import_success)}: ${r.file.name}（${r.proxyCount} 节点）")
                    // 记住订阅地址，供一键更新
                    if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
                        AppPrefs.subscriptionUrl = url
                    }
                    refreshProfiles()
                }
            } catch (e: Exception) {
                runOnUiThread { toast("${getString(R.string.import_failed)}: ${e.message}") }
            }
        }.start()
    }

    private fun importFile(uri: Uri) {
        Thread {
            try {
                // The whole document is read into memory and decoded as UTF-8; a null stream
                // becomes an exception, so it reaches the same failure toast.
                val text = contentResolver.openInputStream(uri)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }
                    ?: throw Exception("无法读取文件")
                // Without a display name from the provider the profile is named from the current
                // time in milliseconds.
                val name = queryName(uri) ?: "profile_${System.currentTimeMillis()}"
                val r = ConfigImporter.importContent(this, name, text)
                runOnUiThread {
                    toast("${getString(R.string.import_success)}: ${r.file.name}（${r.proxyCount} 节点）")
                    refreshProfiles()
                }
            } catch (e: Exception) {
                runOnUiThread { toast("${getString(R.string.import_failed)}: ${e.message}") }
            }
        }.start()
    }

    private fun queryName(uri: Uri): String? {
        // Any column set is asked for; the display name is returned only when the column exists
        // and the cursor has a first row, otherwise null.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) return c.getString(idx)
        }
        return null
    }

    private fun refreshProfiles() {
        // The adapter is rebuilt from a fresh listing, so added, updated and deleted profiles all
        // show up here.
        profileFiles = ProfileManager.list(this)
        val current = ProfileManager.current(this)
        val names = profileFiles.map { ProfileManager.displayName(it) }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // -1 when there is no current profile or its file is not in the list; the spinner then
        // keeps its default position.
        val idx = profileFiles.indexOfFirst { it.name == current?.name }
        if (idx >= 0) spinner.setSelection(idx)
        tvProfile.text = if (current != null)
            "当前配置: ${ProfileManager.displayName(current)}"
        else getString(R.string.no_profile)
    }

    private fun updateStatus(state: VpnStatus.State) {
        when (state) {
            VpnStatus.State.CONNECTED -> {
                tvStatus.text = getString(R.string.status_running)
                btnToggle.text = getString(R.string.btn_disconnect)
                btnToggle.isEnabled = true
            }
            VpnStatus.State.CONNECTING -> {
                tvStatus.text = getString(R.string.status_connecting)
                btnToggle.text = getString(R.string.btn_disconnect)
                btnToggle.isEnabled = true
            }
            VpnStatus.State.IDLE -> {
                tvStatus.text = getString(R.string.status_idle)
                btnToggle.text = getString(R.string.btn_connect)
                btnToggle.isEnabled = true
            }
            // While stopping the button keeps its previous text but cannot be pressed, so a second
            // stop or connect cannot overlap the shutdown.
            VpnStatus.State.STOPPING -> {
                tvStatus.text = getString(R.string.status_stopping)
                btnToggle.isEnabled = false
            }
            VpnStatus.State.ERROR -> {
                tvStatus.text = "出错"
                btnToggle.text = getString(R.string.btn_connect)
                btnToggle.isEnabled = true
            }
            else -> {}
        }
    }

    /**
     * Log lines go to VpnStatus, the shared log that exportLogs reads back.
     */
    private fun appendLog(msg: String) = VpnStatus.log(msg)

    private fun exportLogs() {
        // Logs and crash text are gathered on the UI thread; only writing the file and building
        // the share intent run on a background thread.
        val crashText = CrashHandler.read(this)
        val sb = StringBuilder()
        sb.append(VpnStatus.logsText())
        if (crashText.isNotBlank()) {
            sb.append("\n\n")
            sb.append(crashText)
        }
        val content = sb.toString()
        // Returns early with a toast when both logs and crash text are blank, so no empty file is
        // written.
        if (content.isBlank()) { toast("暂无日志"); return }

        Thread {
            try {
                // The timestamp names the file and appears in its header and the share subject,
                // for example evrenia_log_20240101_093000.txt.
                val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // The app-specific external files directory needs no storage permission; the logs
                // subfolder is created on first use.
                val dir = File(getExternalFilesDir(null), "logs")
                if (!dir.exists()) dir.mkdirs()
                val out = File(dir, "evrenia_log_$ts.txt")
                out.writeText(
                    buildString {
                        append("EvreNia 运行日志\n")
                        append("内核: mihomo v1.19.34 (32/64位通用)\n")
                        append("版本: ")
                        append(getString(R.string.core_version))
                        append("\nApp 版本: ")
                        append(try {
                            packageManager.getPackageInfo(packageName, 0).versionName
                        } catch (e: Exception) { "unknown" })
                        append("\n导出时间: ").append(ts)
                        append("\n反馈邮箱: ").append(getString(R.string.feedback_email))
                        append("\n==============================\n")
                        append(content)
                        append("\n")
                    },
                    Charsets.UTF_8
                )
                // The file is shared through a FileProvider content Uri, with authority
                // packageName + ".fileprovider", rather than a file path.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "EvreNia 日志 $ts")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
                    // The receiving app may read the shared Uri only because of this grant.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runOnUiThread {
                    try {
                        startActivity(Intent.createChooser(intent, "导出日志"))
                    } catch (e: Exception) {
                        // With no app able to take the share, the saved path is shown instead, so
                        // the export still has an outcome.
                        toast("日志已保存: ${out.absolutePath}")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { toast("导出失败: ${e.message}") }
            }
        }.start()
    }

    internal fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * 圆角白底、可上下滚动的弹窗；每个按钮点击后执行对应动作并关闭弹窗。
     */
    internal fun showScrollDialog(
        title: String,
        message: String,
        cancelable: Boolean = true,
        vararg buttons: Pair<String, () -> Unit>
    ): Dialog {
        // Inflated with no parent and given a white drawable with 20dp rounded corners; the window
        // background is made transparent below so the corners show.
        val dv = layoutInflater.inflate(R.layout.dialog_scroll, null)
        dv.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(20).toFloat()
        }
        dv.findViewById<TextView>(R.id.dlg_title).text = title
        dv.findViewById<TextView>(R.id.dlg_message).text = message
        val holder = dv.findViewById<LinearLayout>(R.id.dlg_buttons)
        // lateinit lets the button listeners created below capture the dialog before it is
        // assigned by create().
        lateinit var dialog: Dialog
        dialog = AlertDialog.Builder(this).setView(dv).setCancelable(cancelable).create()
        for ((text, action) in buttons) {
            val btn = Button(this).apply {
                this.text = text
                textSize = 13f
                isAllCaps = false
                minHeight = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(40)
                ).apply { topMargin = dp(6) }
                // The action runs first, then the dialog closes, whichever button was pressed.
                setOnClickListener { action(); dialog.dismiss() }
            }
            holder.addView(btn)
        }
        // The window size is set after show(), because the dialog window takes its own size when
        // shown.
        dialog.show()
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Sized from the shorter screen side: on a 454 × 454 screen the dialog becomes 345 ×
            // 317 pixels.
            val s = minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            w.setLayout((s * 0.76f).toInt(), (s * 0.70f).toInt())
        }
        return dialog
    }

    /** APK 下载弹窗：弹出 → 下载+进度 → 下载完成(安装/保存/取消) */
    internal fun showDownloadDialog(url: String, fileName: String) {
        val dv = layoutInflater.inflate(R.layout.dialog_download, null)
        dv.background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = dp(20).toFloat()
        }
        val bar = dv.findViewById<ProgressBar>(R.id.dl_bar)
        val pct = dv.findViewById<TextView>(R.id.dl_pct)
        val detail = dv.findViewById<TextView>(R.id.dl_detail)
        val holder = dv.findViewById<LinearLayout>(R.id.dl_buttons)
        lateinit var dialog: Dialog
        // Not cancelable, so only a button can close it while a download runs.
        dialog = AlertDialog.Builder(this).setView(dv).setCancelable(false).create()

        // closeAfter defaults to true and dismisses before running the action; false keeps the
        // dialog open.
        fun addBtn(text: String, action: () -> Unit, closeAfter: Boolean = true) {
            val btn = Button(this).apply {
                this.text = text
                textSize = 13f
                isAllCaps = false
                minHeight = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(40)
                ).apply { topMargin = dp(6) }
                setOnClickListener {
                    if (closeAfter) dialog.dismiss()   // false 时不关弹窗
                    action()
                }
            }
            holder.addView(btn)
        }
        // 初始：取消下载
        addBtn(getString(R.string.btn_cancel), { ApkDownloader.cancel() })

        // Shown before the download starts, so progress callbacks always have visible views to
        // update.
        dialog.show()
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val s = minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            // Wider and shorter than the scroll dialog: 0.80 and 0.64 of the shorter side, so a
            // 454-pixel screen gives 363 × 290.
            w.setLayout((s * 0.80f).toInt(), (s * 0.64f).toInt())
        }

        ApkDownloader.download(this, url, fileName, object : ApkDownloader.Callback {
            override fun onProgress(percent: Int, downloaded: Long, total: Long) {
                runOnUiThread {
                    // A negative percent means the total size is unknown, so the bar switches to
                    // indeterminate and the downloaded size in KB is shown instead.
                    if (percent >= 0) {
                        bar.progress = percent
                        pct.text = "$percent%"
                    } else {
                        bar.isIndeterminate = true
                        pct.text = "已下载 ${downloaded / 1024} KB"
                    }
                    // With a known total, 2,560,000 of 10,240,000 bytes shows "2500 / 10000 KB";
                    // integer division drops remainders.
                    detail.text = if (total > 0) "${downloaded / 1024} / ${total / 1024} KB"
                                  else "${downloaded / 1024} KB"
                }
            }

            override fun onDone(result: ApkDownloader.Result) {
                runOnUiThread {
                    // A dialog already dismissed, for example after a cancel, is left alone.
                    if (!dialog.isShowing) return@runOnUiThread
                    // The old buttons are removed so each outcome adds its own set.
                    holder.removeAllViews()
                    when {
                        // The string "cancelled" in error marks a user cancel and is told apart
                        // from other errors by this exact match.
                        result.error == "cancelled" -> {
                            dialog.dismiss(); toast("已取消下载")
                        }
                        result.file == null -> {
                            pct.text = "下载失败"
                            detail.text = result.error ?: ""
                            addBtn(getString(R.string.dialog_cancel), { })
                        }
                        else -> {
                            bar.progress = 100
                            pct.text = "下载完成"
                            detail.text = fileName
                            val file = result.file
                            addBtn(getString(R.string.btn_install), {
                                ApkDownloader.install(this@MainActivity, file)
                            })
                            // The file and its name wait in pendingApk until apkSaveLauncher
                            // returns a destination.
                            addBtn(getString(R.string.btn_save_apk), SaveApkAction(this@MainActivity, file, fileName))
                            addBtn(getString(R.string.btn_cancel), { })
                        }
                    }
                }
            }
        })
    }

    /**
     * Converts dp to pixels with the screen density: at density 2.0, dp(20) is 40 pixels; toInt
     * truncates fractions.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Android 13+ 通知权限，未授予则申请 */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Request code 100 is passed with the request; the result is not handled here, so
                // refusing only leaves notifications off.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100
                )
            }
        }
    }

    /** 首次进入：免责声明弹窗（可滚动阅读），必须同意才能使用 */
    private fun showDisclaimerDialog() {
        // Not cancelable: agreeing stores the flag, disagreeing closes the activity, so the screen
        // cannot be used without a choice.
        showScrollDialog(
            getString(R.string.disclaimer_title),
            getString(R.string.disclaimer_content, getString(R.string.feedback_email)),
            cancelable = false,
            getString(R.string.disclaimer_agree) to DisclaimerAcceptAction,
            getString(R.string.disclaimer_disagree) to { finish() }
        )
    }

    /** 兼容性说明：可上下滚动，可跳转主页 */
    private fun showCompatDialog() {
        val base = getString(R.string.compat_content)
        // 疑似纯血鸿蒙环境时在说明前加提示
        val msg = if (CompatibilityHint.looksLikePureHarmony(this))
            "⚠ 检测到疑似纯血鸿蒙环境：本安卓 APK 通常无法在 HarmonyOS NEXT 上安装/运行。\n\n" + base
        else base
        // Named arguments before a vararg need the spread operator; cancelable keeps its default
        // of true.
        showScrollDialog(
            getString(R.string.compat_title),
            msg,
            buttons = *arrayOf(
                getString(R.string.compat_open_site) to { openHomepage() },
                getString(R.string.compat_ok) to { }
            )
        )
    }

    /** 错误上报说明，可发送测试报告 */
    private fun showReportSettingsDialog() {
        showScrollDialog(
            getString(R.string.report_settings_title),
            "自动上报已开启，无需任何设置。\n\n" +
                "当 App 崩溃或出错时，会自动把以下内容发送到开发者邮箱：\n" +
                "• 错误日志与堆栈\n" +
                "• 设备型号与系统版本\n" +
                "• 公网 IP 地址\n\n" +
                "发送凭据由服务端保管，App 内不含任何邮箱密码。\n" +
                "你可以点下方「发送测试报告」验证是否送达。",
            buttons = *arrayOf(
                getString(R.string.report_settings_test) to {
                    toast("正在发送测试报告…")
                    // The test result comes back on another callback, so the toast is posted with
                    // runOnUiThread.
                    ErrorReporter.testSmtp(ReportResultListener(this))
                },
                getString(R.string.dialog_cancel) to { }
            )
        )
    }

    /** 通过邮件客户端发送反馈，无可用客户端时提示邮箱地址 */
    private fun sendFeedbackEmail() {
        val email = getString(R.string.feedback_email)
        // ACTION_SENDTO with a mailto Uri targets mail apps only; when none is installed the
        // address is shown in a toast instead.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            toast("反馈邮箱: $email")
        }
    }

    /** 删除当前选中的配置（弹确认，防误删） */
    private fun deleteProfile() {
        // Deletes the current profile rather than whatever the spinner shows, which stay the same
        // while selections go through setCurrent.
        val cur = ProfileManager.current(this)
        if (cur == null) {
            toast(getString(R.string.no_profile))
            return
        }
        val name = ProfileManager.displayName(cur)
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_profile_title)
            .setMessage(getString(R.string.delete_profile_confirm, name))
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                ProfileManager.delete(this, cur.name)
                toast(getString(R.string.delete_profile_success))
                appendLog("已删除配置: $name")
                refreshProfiles()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }
}
