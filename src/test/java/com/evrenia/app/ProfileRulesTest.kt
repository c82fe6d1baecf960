/*
 * Checks the text rules of profile handling under Robolectric. It covers ConfigImporter.normalize
 * turning share links or Base64 into Clash YAML, injectRuntimeSettings forcing local runtime keys
 * and rebuilding groups, ProfileManager's file naming and current-profile fallback, and
 * ConfigExporter keeping only portable sections. Each test feeds literal input and parses the
 * output back with SnakeYAML, so whole maps and lists can be compared, and key order counts where
 * key lists are compared. The profile test writes into the test application's files and relies on
 * its own order of calls: save, age the files, then set and delete the current profile.
 */
package com.evrenia.app

import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.yaml.snakeyaml.Yaml

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    /**
     * A getter, not a stored value, so each use asks Robolectric for the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun load(yaml: String) = Yaml().load<Map<String, Any?>>(yaml)
    /**
     * Unchecked cast: a missing key or a non-list value throws inside the assertion instead of
     * giving an assertion message.
     */
    private fun list(map: Map<String, Any?>, key: String) = map[key] as List<Map<String, Any?>>

    /**
     * Passes only when block throws an Exception whose message equals message exactly. If block
     * returns, fail throws an AssertionError, which is an Error and not an Exception, so it
     * escapes the catch and the test fails.
     */
    private fun fails(message: String, block: () -> Unit) {
        try { block(); fail("expected $message") } catch (e: Exception) { assertEquals(message, e.message) }
    }

    @Test
    fun shareLinksBecomeProxiesAndBadOnesAreSkipped() {
        // NO_WRAP keeps each encoded part on one line, so no link is split across lines.
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) }
        // Seven links, of which five are expected to convert. The trojan link without a port and
        // the tuic link must be skipped silently, and the rest keep their order.
        val links = listOf(
            "ss://" + b64("aes-256-gcm:pw") + "@1.2.3.4:8388#SS%20A",
            "vmess://" + b64("""{"ps":"VM","add":"v.example","port":8443,"id":"u1"}"""),
            "trojan://missing-port@tr.example#BAD",
            "vless://u2@vl.example:443?security=tls",
            "trojan://secret@tr.example:443#TR",
            "hy2://pass@hy.example:8443?sni=x#HY",
            "tuic://not-converted@h:1#T",
        ).joinToString("\n")
        val proxies = list(load(ConfigImporter.normalize(links)), "proxies")
        // Each scheme adds its own defaults: vmess gets alterId 0, cipher auto and udp true; vless
        // and trojan get udp true; ss and hysteria2 get none. The ss name is its URL-decoded
        // fragment, the vless link without a fragment gets a generated name, and hy2 becomes type
        // hysteria2.
        assertEquals(listOf(
            mapOf("name" to "SS A", "type" to "ss", "server" to "1.2.3.4", "port" to 8388, "cipher" to "aes-256-gcm", "password" to "pw"),
            mapOf("name" to "VM", "type" to "vmess", "server" to "v.example", "port" to 8443, "uuid" to "u1", "alterId" to 0, "cipher" to "auto", "udp" to true),
            mapOf("name" to "节点2", "type" to "vless", "server" to "vl.example", "port" to 443, "uuid" to "u2", "udp" to true, "tls" to true),
            mapOf("name" to "TR", "type" to "trojan", "server" to "tr.example", "port" to 443, "password" to "secret", "udp" to true),
            mapOf("name" to "HY", "type" to "hysteria2", "server" to "hy.example", "port" to 8443, "password" to "pass"),
        ), proxies)
        // The whole link list, Base64 encoded once more, gives the same proxies. The first group
        // lists DIRECT ahead of every proxy name in link order.
        assertEquals(listOf("DIRECT", "SS A", "VM", "节点2", "TR", "HY"),
            list(load(ConfigImporter.normalize(b64(links))), "proxy-groups")[0]["proxies"])

        // When no line converts, normalize throws this message instead of returning an empty list.
        // A link without @ and one without a port are both unusable.
        fails("无法解析节点列表") { ConfigImporter.normalize("vless://no-at\ntrojan://x@y") }
        // Blank input, with a byte-order mark counted as blank, is rejected with its own message.
        fails("内容为空") { ConfigImporter.normalize(" \uFEFF ") }
        // Text that is already YAML comes back trimmed. This holds both as given and when Base64
        // encoded with DEFAULT flags, which adds a trailing newline. normalize must decode it and
        // not treat it as links.
        val yaml = "proxies:\n  - {name: a}\n"
        assertEquals(yaml.trim(), ConfigImporter.normalize("\n$yaml"))
        assertEquals(yaml.trim(), ConfigImporter.normalize(Base64.encodeToString(yaml.toByteArray(), Base64.DEFAULT)))
    }

    @Test
    fun shareLinksKeepTheirTransportAndOddNamesInAnyBase64() {
        // The vless link carries reality, flow, fingerprint and grpc parameters, and its fragment
        // holds an escaped # and a space.
        val links = listOf(
            "vless://u3@r.example:443?security=reality&sni=www.example.com&flow=xtls-rprx-vision&fp=chrome" +
                "&pbk=KEY&sid=ab12&type=grpc&serviceName=svc#R%20%23%201%20>>>",
            "vmess://" + Base64.encodeToString("""{"ps":"[W]: x","add":"w.example","port":443,"id":"u4",
                "net":"ws","tls":"tls","host":"cdn.example","path":"/ws?ed=2048","sni":"cdn.example"}""".toByteArray(), Base64.NO_WRAP),
            "ss://" + Base64.encodeToString("aes-128-gcm:pw>>>".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + "@5.6.7.8:8388#SS",
        ).joinToString("\n")
        val urlSafe = java.util.Base64.getUrlEncoder().encodeToString(links.toByteArray())
        // Guards the point of the loop: the encoded list must contain a character found only in
        // the URL-safe alphabet, or the second pass would test nothing new.
        assertTrue(urlSafe, urlSafe.contains('-') || urlSafe.contains('_'))
        // Plain links and the URL-safe encoded list must give identical maps.
        for (text in listOf(links, urlSafe)) {
            val map = load(ConfigImporter.normalize(text))
            // Destructuring takes the first three proxies, in link order.
            val (vless, vmess, ss) = list(map, "proxies")
            // pbk and sid go into reality-opts, sni becomes servername, fp becomes
            // client-fingerprint, and type grpc with serviceName becomes network grpc plus
            // grpc-opts.
            assertEquals(mapOf("name" to "R # 1 >>>", "type" to "vless", "server" to "r.example", "port" to 443, "uuid" to "u3",
                "udp" to true, "tls" to true, "servername" to "www.example.com", "flow" to "xtls-rprx-vision",
                "client-fingerprint" to "chrome", "reality-opts" to mapOf("public-key" to "KEY", "short-id" to "ab12"),
                "network" to "grpc", "grpc-opts" to mapOf("grpc-service-name" to "svc")), vless)
            // Only these five vmess fields are compared. The tls string becomes true, and host
            // moves into the ws-opts headers while the path keeps its query.
            assertEquals(listOf("[W]: x", true, "cdn.example", "ws", mapOf("path" to "/ws?ed=2048", "headers" to mapOf("Host" to "cdn.example"))),
                listOf("name", "tls", "servername", "network", "ws-opts").map { vmess[it] })
            // The password decoded from URL-safe Base64 keeps its > characters.
            assertEquals("pw>>>", ss["password"])
            assertEquals(listOf("DIRECT", "R # 1 >>>", "[W]: x", "SS"), list(map, "proxy-groups")[0]["proxies"])
        }
    }

    @Test
    fun runtimeSettingsAreForcedAndGroupsRebuilt() {
        // Input as a subscription might carry it: local ports, LAN access, a secret, an outside
        // controller, a tun section and mode global, plus three groups, one of them a url-test
        // group named 自动测速.
        val out = load(ConfigImporter.injectRuntimeSettings("""
            port: 7891
            socks-port: 7892
            mixed-port: 1234
            allow-lan: true
            secret: s
            external-controller: 0.0.0.0:1
            tun: {enable: true}
            mode: global
            proxies: [{name: a}, {name: b}]
            proxy-groups:
              - {name: GLOBAL, type: select, proxies: [a]}
              - {name: G1, type: select, proxies: [a]}
              - {name: 自动测速, type: url-test, url: 'http://test.example/', proxies: [b]}
        """.trimIndent()))
        // Whatever ports the input set, mixed-port ends as 7890 and LAN access is turned off.
        assertEquals(7890, out["mixed-port"])
        assertEquals(false, out["allow-lan"])
        // The controller is bound to loopback at port 9090 regardless of the input.
        assertEquals("127.0.0.1:9090", out["external-controller"])
        // mode is kept from the input; input without mode gets rule, as checked below.
        assertEquals("global", out["mode"])
        // port, socks-port, secret and tun are removed outright, not rewritten.
        for (gone in listOf("port", "socks-port", "secret", "tun")) assertFalse(gone, out.containsKey(gone))
        // A dns section with a fixed nameserver list is added although the input had none.
        assertEquals(listOf("223.5.5.5", "119.29.29.29"), (out["dns"] as Map<*, *>)["nameserver"])
        val groups = list(out, "proxy-groups")
        // Groups are reordered: GLOBAL first, then the url-test group, then the rest in input
        // order.
        assertEquals(listOf("GLOBAL", "自动测速", "G1"), groups.map { it["name"] })
        // GLOBAL's proxies are rebuilt rather than kept: the url-test group, DIRECT, the other
        // groups, then every proxy. The input [a] thus becomes five entries.
        assertEquals(listOf("自动测速", "DIRECT", "G1", "a", "b"), groups[0]["proxies"])
        // The url-test group is preselected in GLOBAL through default-selected.
        assertEquals("自动测速", groups[0]["default-selected"])
        assertEquals("http://test.example/", groups[1]["url"])

        assertEquals("rule", load(ConfigImporter.injectRuntimeSettings("proxies: []"))["mode"])
        // A YAML list is not a mapping, so the two forced keys are simply put in front of the
        // unchanged text.
        assertEquals("mixed-port: 7890\nallow-lan: false\n- a\n- b", ConfigImporter.injectRuntimeSettings("- a\n- b"))
        // YAML that fails to parse is returned exactly as given, with no forced keys added.
        assertEquals("mixed-port: 1\n: [", ConfigImporter.injectRuntimeSettings("mixed-port: 1\n: ["))
    }

    @Test
    fun profileNamesAreCleanedAndCurrentFallsBackToTheNewest() {
        // The space and ? become underscores, and the existing .yml extension is kept.
        assertEquals("my_conf_.yml", ProfileManager.save(app, "my conf?.yml", "a").name)
        // A name with no usable characters falls back to profile_ followed by digits, with a .yaml
        // extension.
        assertTrue(ProfileManager.save(app, "???", "b").name.matches(Regex("profile_\\d+\\.yaml")))
        val newest = ProfileManager.save(app, "abc", "c")
        assertEquals("abc.yaml", newest.name)
        // A file with another extension in the profiles folder is not listed, so the count stays
        // at the three saved profiles.
        File(ProfileManager.profilesDir(app), "note.txt").writeText("not a profile")
        // Every other profile is dated a minute back, so the newest by modification time is
        // certain rather than a tie within one clock tick.
        ProfileManager.list(app).filter { it != newest }.forEach { it.setLastModified(System.currentTimeMillis() - 60_000) }
        assertEquals(3, ProfileManager.list(app).size)

        ProfileManager.setCurrent("my_conf_.yml")
        assertEquals("my_conf_.yml", ProfileManager.current(app)!!.name)
        // Deleting the current profile clears the stored name to empty, and current then falls
        // back to the most recently modified profile.
        ProfileManager.delete(app, "my_conf_.yml")
        assertEquals("", AppPrefs.currentProfile)
        assertEquals(newest, ProfileManager.current(app))
        // A stored name whose file does not exist falls back the same way instead of giving null.
        ProfileManager.setCurrent("gone.yaml")
        assertEquals(newest, ProfileManager.current(app))
    }

    @Test
    fun exportKeepsOnlyPortableSections() {
        // Goes through injectRuntimeSettings first, so the exporter sees stored-style input with
        // the added GLOBAL group, ports, dns and default-selected.
        val injected = ConfigImporter.injectRuntimeSettings(
            "proxies: [{name: a}]\nproxy-groups: [{name: P, type: select, proxies: [a], default-selected: a}]\n" +
                "rule-providers: {}\nrules: [MATCH,P]\nprofile: {store-selected: true}")
        val out = ConfigExporter.toGenericYaml(injected)
        assertTrue(out.startsWith("# EvreNia 导出的通用 Clash 配置\n"))
        val map = load(out)
        // Only proxies, proxy-groups, rule-providers and rules remain, in this order. Even the
        // empty rule-providers map is kept, while ports, dns, mode and profile are dropped.
        assertEquals(listOf("proxies", "proxy-groups", "rule-providers", "rules"), map.keys.toList())
        val groups = list(map, "proxy-groups")
        assertEquals(listOf("GLOBAL", "P"), groups.map { it["name"] })
        assertEquals(listOf("DIRECT", "P", "a"), groups[0]["proxies"])
        // default-selected is stripped from every group.
        assertFalse(groups.any { it.containsKey("default-selected") })
        // A group named 自动测速 is kept when its type is not url-test.
        assertEquals(listOf("自动测速"), list(load(ConfigExporter.toGenericYaml(
            "proxy-groups: [{name: 自动测速, type: select, proxies: [a]}]")), "proxy-groups").map { it["name"] })
        // A url-test group of that name is dropped, and its name is removed from the groups that
        // listed it, leaving P with only a. No GLOBAL is added when the input has none.
        assertEquals(listOf(mapOf("name" to "P", "type" to "select", "proxies" to listOf("a"))), list(load(ConfigExporter.toGenericYaml(
            "proxy-groups: [{name: 自动测速, type: url-test, proxies: [a]}, {name: P, type: select, proxies: [自动测速, a]}]")), "proxy-groups"))

        // YAML that cannot be parsed is filtered line by line. Top-level sections that are not
        // portable are dropped with their indented lines, and the rest is copied as written,
        // broken flow mapping included.
        val broken = "mixed-port: 7890\ndns:\n  enable: true\n\nproxies:\n  - {name: a, port: 1\nmode: rule\nrules:\n  - MATCH,DIRECT"
        assertEquals("# EvreNia 导出的通用 Clash 配置\n\nproxies:\n  - {name: a, port: 1\nrules:\n  - MATCH,DIRECT",
            ConfigExporter.toGenericYaml(broken))
    }
}
