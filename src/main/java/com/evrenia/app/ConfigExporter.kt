/*
 * Turns the current profile's Clash YAML into a portable config and hands it out, either as text
 * for a caller-chosen Uri or as a shared file. toGenericYaml is the core: it parses with
 * SnakeYAML, copies only the KEEP sections, prunes proxy groups through cleanGroups, and falls
 * back to line-based stripping in stripByText when parsing throws. prepare and exportAndShare both
 * read ProfileManager.current and build the same file name, so the two export paths produce
 * identical content.
 */
package com.evrenia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * 把本机已有的订阅配置导出为"通用 Clash 配置"。
 *
 * 保留：节点 / 代理组 / 规则 / 规则集合 / 订阅提供者
 * YAML 解析失败时按文本删除：服务端口 / dns / sniffer / tun / 面板配置等顶层段落
 */
object ConfigExporter {

    /**
     * fileName is a suggested name for the output document; content is the finished YAML text,
     * ready for writeToUri.
     */
    data class Prepared(val fileName: String, val content: String)

    // 只保留这几类真正对客户端有用的内容
    private val KEEP = setOf("proxies", "proxy-groups", "proxy-providers", "rule-providers", "rules")

    /** 把一份 Clash 订阅清洗成通用 Clash 配置 YAML 文本 */
    fun toGenericYaml(raw: String): String {
        try {
            // A document whose root is not a mapping, such as a bare list or scalar, is returned
            // unchanged and without the header comment.
            val loaded = Yaml(SafeConstructor(LoaderOptions())).load<Any>(raw) as? MutableMap<Any, Any> ?: return raw
            val out = LinkedHashMap<Any, Any?>()
            // Iterating KEEP rather than the loaded map fixes the output order to proxies,
            // proxy-groups, proxy-providers, rule-providers, rules, whatever order the source
            // used; absent sections are simply skipped.
            for (k in KEEP) {
                if (loaded.containsKey(k)) out[k] = loaded[k]
            }
            // The group list is edited in place, so the changes show up in out without reassigning
            // the key.
            cleanGroups(out["proxy-groups"])
            val comment = "# EvreNia 导出的通用 Clash 配置\n" +
                "# 可导入 Clash Verge / Clash.Meta / Stash / OpenClash 等客户端\n"
            return comment + "\n" + Yaml().dump(out)
        } catch (e: Exception) {
            // YAML 解析失败：退化为纯文本去服务字段（保留节点/规则段落）
            return stripByText(raw)
        }
    }

    /** 代理组清洗：去掉 url-test 类型的"自动测速"组、去掉 default-selected */
    @Suppress("UNCHECKED_CAST")
    private fun cleanGroups(groups: Any?) {
        // Anything other than a list under proxy-groups, including a missing section, leaves the
        // groups untouched; non-map entries are skipped below.
        val list = groups as? MutableList<Any> ?: return
        val it = list.iterator()
        var autoTestRemoved = false
        while (it.hasNext()) {
            val g = it.next() as? MutableMap<Any, Any> ?: continue
            val name = g["name"]?.toString().orEmpty()
            val type = g["type"]?.toString().orEmpty()
            when {
                // Only a group matching both this name and a url-test type (in any case) is
                // dropped; a select group with the same name stays and just loses
                // default-selected.
                name == "自动测速" && type.equals("url-test", true) -> { it.remove(); autoTestRemoved = true }
                // 去掉选择优先记忆
                else -> g.remove("default-selected")
            }
        }
        // GLOBAL 以及其他组里引用到已删的"自动测速"要清理掉
        for (node in list) {
            val g = node as? MutableMap<Any, Any> ?: continue
            if (g["name"]?.toString().equals("GLOBAL", true) || autoTestRemoved) {
                val ref = g["proxies"] as? MutableList<Any> ?: continue
                val cleaned = ref.filterNot { it?.toString() == "自动测速" }.toMutableList()
                g["proxies"] = cleaned
                g.remove("default-selected")
            }
        }
    }

    /** 低配兜底：按顶层段落做行级过滤 */
    private fun stripByText(raw: String): String {
        val drop = setOf(
            "port", "socks-port", "redir-port", "mixed-port", "allow-lan",
            "external-controller", "external-ui", "secret", "mode", "log-level",
            "dns", "sniffer", "tun", "profile"
        )
        val lines = raw.lines().toMutableList()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val key = line.substringBefore(':').trim()
            // Only unindented lines count as top-level keys, so a nested "port:" inside a proxy
            // entry is kept.
            if (!line.startsWith(" ") && !line.startsWith("\t") && drop.contains(key)) {
                lines.removeAt(i)
                // Every following indented or blank line is removed as the dropped key's body,
                // stopping at the next unindented line; "dns:", "  enable: true", "", "rules:"
                // loses its first three lines and keeps "rules:". i stays put because the next
                // line slides into index i.
                while (i < lines.size && (lines[i].startsWith(" ") || lines[i].startsWith("\t") || lines[i].isBlank())) {
                    lines.removeAt(i)
                }
            } else i++
        }
        return "# EvreNia 导出的通用 Clash 配置\n\n" + lines.joinToString("\n").trim()
    }

    /** 取首选配置文件（无则 null），并生成导出内容 */
    fun prepare(context: Context): Prepared? {
        val f = ProfileManager.current(context) ?: return null
        val content = toGenericYaml(f.readText(Charsets.UTF_8))
        return Prepared("evrenia_config_${f.nameWithoutExtension}.yaml", content)
    }

    /** 把内容写到指定的 Uri；打不开输出流时返回 false */
    fun writeToUri(context: Context, uri: Uri, content: String): Boolean {
        return try {
            // A null stream means the target cannot be written and is reported as false without
            // logging; use closes the stream even if write throws.
            val os = context.contentResolver.openOutputStream(uri) ?: return false
            os.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            true
        } catch (e: Exception) {
            VpnStatus.log("导出配置写入失败: ${e.message}")
            false
        }
    }

    /** 导出当前配置为通用 Clash 文件，并打开系统分享（通过 FileProvider） */
    fun exportAndShare(context: Context): Boolean {
        return try {
            val f = ProfileManager.current(context) ?: return false
            val content = toGenericYaml(f.readText(Charsets.UTF_8))

            // Exports live under filesDir/exports, and a rerun for the same profile overwrites the
            // earlier file of that name.
            val exportDir = File(context.filesDir, "exports")
            if (!exportDir.exists()) exportDir.mkdirs()
            val outName = "evrenia_config_${f.nameWithoutExtension}.yaml"
            val outFile = File(exportDir, outName)
            outFile.writeText(content, Charsets.UTF_8)

            // The authority must match a provider declared for this app; getUriForFile throws when
            // the file lies outside its configured paths, and the catch turns that into false.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", outFile
            )
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, outName)
                // The read grant lets the receiving app open the content Uri without the file
                // being world-readable.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(share, "导出配置"))
            // true only means the chooser was launched, not that anything was shared.
            true
        } catch (e: Exception) {
            VpnStatus.log("导出配置失败: ${e.message}")
            false
        }
    }
}
