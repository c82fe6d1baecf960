package com.evrenia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.evrenia.stubs.AndroidHost
import com.evrenia.stubs.TunDevice
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Source address of every packet sent into the TUN; replies are matched by destination port,
     * not by this address.
     */
    private val client = byteArrayOf(172.toByte(), 19, 0, 1)
    /**
     * The near node's port. Nothing accepts on it, but with a backlog of 5 the kernel still
     * completes connections, so it answers delay tests.
     */
    private val node = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    /**
     * A port bound and released at once, so the far node points where nothing listens.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        AndroidHost.installCore(app)
        // A null prepare result means consent is already granted, so the toggle starts the service
        // directly.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Only a running connection needs the disconnect intent. It is delivered by hand because
        // Robolectric starts no services itself.
        if (VpnStatus.state != VpnStatus.State.IDLE) {
            app.startService(Intent(app, ClashVpnService::class.java).setAction("com.evrenia.app.action.DISCONNECT"))
            AndroidHost.deliverServiceIntents(app)
            idleUntil(what = "IDLE") { VpnStatus.state == VpnStatus.State.IDLE }
        }
        // Destroys every service AndroidHost built, so the next test does not reuse them.
        AndroidHost.reset()
        node.close()
    }

    /**
     * near points at the listening socket and far at the closed port; near is listed first in 节点选择
     * and shows as the selected node later.
     */
    private fun importProfile() = ConfigImporter.importContent(app, "vpn", """
        proxies:
          - {name: near, type: ss, server: 127.0.0.1, port: ${node.localPort}, cipher: aes-128-gcm, password: p}
          - {name: far, type: ss, server: 127.0.0.1, port: $closedPort, cipher: aes-128-gcm, password: p}
        proxy-groups:
          - {name: 节点选择, type: select, proxies: [near, far, DIRECT]}
          - {name: 其他, type: select, proxies: [far, near]}
        rules:
          - MATCH,节点选择
    """.trimIndent())

    /**
     * A click only records a service start, and deliverServiceIntents then runs it.
     */
    private fun toggle(activity: MainActivity) {
        activity.click(R.id.btn_toggle)
        AndroidHost.deliverServiceIntents(app)
    }

    private fun connect(): MainActivity {
        importProfile()
        val activity = startMain()
        toggle(activity)
        // Waiting for either state lets ERROR fail at once with a clear assertion instead of a
        // timeout.
        idleUntil(30_000, "CONNECTED") { VpnStatus.state in setOf(VpnStatus.State.CONNECTED, VpnStatus.State.ERROR) }
        assertEquals(VpnStatus.State.CONNECTED, VpnStatus.state)
        // The app's own package must be among the applications excluded from the VPN.
        assertTrue(app.packageName in TunDevice.disallowed)
        return activity
    }

    /**
     * peer is the other end of the TUN; what is written there reaches the service as packets from
     * the client.
     */
    private fun send(packet: ByteArray) { TunDevice.peer!!.write(ByteBuffer.wrap(packet)) }

    /** The next packet from the TUN that is for the given client port. */
    private fun receive(port: Int): Pair<IpPacket.IpHeader, ByteArray> {
        // Non-blocking, so the loop can poll until its 10-second deadline.
        val peer = TunDevice.peer!!.apply { configureBlocking(false) }
        val buf = ByteBuffer.allocate(65535)
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            buf.clear()
            if (peer.read(buf) <= 0) { Thread.sleep(5); continue }
            // After the read, position is the packet's length.
            val pkt = buf.array().copyOf(buf.position())
            val ip = IpPacket.parseIp(pkt, pkt.size)!!
            // Destination port from bytes 2 and 3 of the transport header, big-endian, at the same
            // place in TCP and UDP; for example 0x9C 0x40 gives 40000. Packets for other ports are
            // dropped.
            val dstPort = ((pkt[ip.payloadOffset + 2].toInt() and 0xFF) shl 8) or (pkt[ip.payloadOffset + 3].toInt() and 0xFF)
            if (dstPort == port) return ip to pkt
        }
        // fail always throws; the throw only satisfies the return type.
        fail("no packet for port $port"); throw AssertionError()
    }

    private fun dnsQuery(name: String): ByteArray {
        val q = ByteArrayOutputStream()
        // The standard 12-byte DNS header: an ID, flags asking for recursion, one question, and no
        // other records.
        q.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is its length byte followed by its bytes, so localhost becomes 9 and then the
        // nine letters.
        for (label in name.split('.')) { q.write(label.length); q.write(label.toByteArray()) }
        // A zero byte ends the name, followed by type A and class IN.
        q.write(byteArrayOf(0, 0, 1, 0, 1))
        return q.toByteArray()
    }

    /**
     * Every segment leaves the client from port 40000 with a 65535 window; mss is set only on the
     * SYN.
     */
    private fun tcp(dst: ByteArray, port: Int, seq: Int, ack: Int, flags: Int, data: ByteArray? = null, mss: Int = 0) =
        send(IpPacket.buildTcpPacket(client, dst, 40000, port, seq, ack, flags, 65535, data, mss))

    @Test
    fun connectRelayAndDisconnect() {
        val activity = connect()
        idleUntil(what = "running status") { activity.text(R.id.tv_status) == app.getString(R.string.status_running) }
        assertEquals(app.getString(R.string.btn_disconnect), activity.text(R.id.btn_toggle))
        val service = AndroidHost.service(ClashVpnService::class.java.name)!!
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // DNS: a name that resolves here gets a fake address
        send(IpPacket.buildUdpPacket(client, byteArrayOf(172.toByte(), 19, 0, 2), 5353, 53, dnsQuery("localhost")))
        // The reply comes from the address the query was sent to. Its last four bytes are taken as
        // the answer address, which must start with 198 and 18.
        val (dnsIp, dns) = receive(5353)
        val fake = dns.copyOfRange(dns.size - 4, dns.size)
        assertEquals(listOf(198, 18), fake.take(2).map { it.toInt() and 0xFF })
        assertEquals(listOf(172, 19, 0, 2), dnsIp.srcIp.map { it.toInt() and 0xFF })

        // TCP to the fake address reaches a local web server through the core's SOCKS5 port
        val web = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 5); ex.responseBody.write("hello".toByteArray()); ex.close() }
            start()
        }
        // Connecting to the fake address reaches the server only if the service maps it back to
        // the name it was handed out for.
        tcp(fake, web.address.port, 1000, 0, IpPacket.TCP_SYN, mss = 1200)
        val (synIp, synAck) = receive(40000)
        val synHdr = IpPacket.parseTcp(synAck, synIp)!!
        assertEquals(IpPacket.TCP_SYN or IpPacket.TCP_ACK, synHdr.flags)
        // The SYN-ACK uses one sequence number, so the first data byte is at its seq plus one.
        var ack = synHdr.seq + 1
        val request = "GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".toByteArray()
        // The client's SYN used 1000, so its data starts at 1001; the bare ACK completes the
        // handshake before the request is sent.
        tcp(fake, web.address.port, 1001, ack, IpPacket.TCP_ACK)
        tcp(fake, web.address.port, 1001, ack, IpPacket.TCP_ACK or IpPacket.TCP_PSH, request)
        val body = ByteArrayOutputStream()
        while (true) {
            val (ip, pkt) = receive(40000)
            val h = IpPacket.parseTcp(pkt, ip)!!
            // Only in-order data is kept, and each byte moves ack forward; a segment at any other
            // seq is ignored.
            if (h.payloadLength > 0 && h.seq == ack) { body.write(pkt, h.payloadOffset, h.payloadLength); ack += h.payloadLength }
            // The server's FIN takes one sequence number, so ack grows by one before the final
            // ACK. The client's seq is now 1001 plus the request length.
            if ((h.flags and IpPacket.TCP_FIN) != 0) { ack++; tcp(fake, web.address.port, 1001 + request.size, ack, IpPacket.TCP_ACK); break }
            tcp(fake, web.address.port, 1001 + request.size, ack, IpPacket.TCP_ACK)
        }
        web.stop(0)
        assertTrue(body.toString(), body.toString().startsWith("HTTP/1.") && body.toString().endsWith("hello"))

        // UDP to a local echo server comes back
        val echo = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        // Echoes one datagram back to its sender, the relay's socket.
        Thread {
            val p = DatagramPacket(ByteArray(1500), 1500); echo.receive(p); echo.send(p)
        }.start()
        send(IpPacket.buildUdpPacket(client, byteArrayOf(127, 0, 0, 1), 40001, echo.localPort, "ping".toByteArray()))
        val (udpIp, udp) = receive(40001)
        val u = IpPacket.parseUdp(udp, udpIp)!!
        assertEquals("ping", String(udp, u.payloadOffset, u.payloadLength))
        // The reply must carry the echo port as its source, as if it came straight from the
        // server.
        assertEquals(echo.localPort, u.srcPort)
        echo.close()

        // Disconnect must stop the core process as well: its controller port must refuse
        // connections, not merely the state turning IDLE.
        toggle(activity)
        idleUntil(what = "IDLE") { VpnStatus.state == VpnStatus.State.IDLE }
        idleUntil(what = "connect button") { activity.text(R.id.btn_toggle) == app.getString(R.string.btn_connect) }
        assertTrue(!MihomoCore.isRunning)
        try { Socket("127.0.0.1", MihomoCore.API_PORT).close(); fail("core still answers") } catch (_: ConnectException) {}
    }

    @Test
    fun clientFinIsTakenOnceAndTheClosedRelayLetsItsWriterGo() {
        connect()
        // A single accept. The server reads until the client half-closes, then writes got: and
        // what it read.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Thread { server.accept().use { it.getOutputStream().write("got:".toByteArray() + it.getInputStream().readBytes()) } }.start()
        val dst = byteArrayOf(127, 0, 0, 1)
        tcp(dst, server.localPort, 1000, 0, IpPacket.TCP_SYN, mss = 1200)
        val (synIp, synAck) = receive(40000)
        var ack = IpPacket.parseTcp(synAck, synIp)!!.seq + 1
        // data with FIN, then the same segment again as a retransmission: the FIN counts once
        repeat(2) { tcp(dst, server.localPort, 1001, ack, IpPacket.TCP_ACK or IpPacket.TCP_PSH or IpPacket.TCP_FIN, "abc".toByteArray()) }
        val body = ByteArrayOutputStream()
        while (true) {
            val (ip, pkt) = receive(40000)
            val h = IpPacket.parseTcp(pkt, ip)!!
            // Every segment must acknowledge exactly 1005; a FIN counted twice would give 1006.
            assertEquals(1005, h.ack)
            if (h.payloadLength > 0 && h.seq == ack) { body.write(pkt, h.payloadOffset, h.payloadLength); ack += h.payloadLength }
            // The server's FIN is acknowledged one past the last data byte.
            if ((h.flags and IpPacket.TCP_FIN) != 0) { tcp(dst, server.localPort, 1005, ack + 1, IpPacket.TCP_ACK); break }
            tcp(dst, server.localPort, 1005, ack, IpPacket.TCP_ACK)
        }
        assertEquals("got:abc", body.toString())
        server.close()
        // The relay thread named tcp-tx must end once both directions have closed.
        idleUntil(what = "the relay's writer to end") { Thread.getAllStackTraces().keys.none { it.name == "tcp-tx" } }
    }

    @Test
    fun connectNeedsAProfileAndConsent() {
        val activity = startMain()
        // Without an imported profile the toggle only shows a toast and records no service start.
        activity.click(R.id.btn_toggle)
        awaitToast("请先导入订阅配置")
        assertNull(shadowOf(app).nextStartedService)

        importProfile()
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result makes the toggle ask for consent through an activity for
        // result.
        ShadowVpnService.setPrepareResult(consent)
        activity.click(R.id.btn_toggle)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        // Refusing consent shows a toast and starts no service.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        awaitToast("已取消 VPN 授权")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun proxyModeIsSavedThenAppliedToTheCore() {
        importProfile()
        val activity = startMain()
        // Before connecting, a mode choice is only saved and logged as taking effect after
        // connecting.
        activity.findViewById<RadioButton>(R.id.rb_global).performClick()
        assertEquals("global", AppPrefs.mode)
        assertTrue(VpnStatus.logsText().endsWith("代理模式已设为 全局模式（连接后生效）"))

        toggle(activity)
        idleUntil(30_000, "CONNECTED") { VpnStatus.state == VpnStatus.State.CONNECTED }
        // After connecting, the core reports the saved mode, so it was applied at start.
        assertEquals("global", ModeManager.current())

        // While connected, a new mode is applied at once and confirmed by a toast.
        activity.findViewById<RadioButton>(R.id.rb_direct).performClick()
        awaitToast("已切换模式: 直连模式")
        assertEquals("direct", ModeManager.current())
    }

    @Test
    fun nodesAreListedTestedAndSwitched() {
        val activity = connect()
        activity.click(R.id.btn_nodes)
        // The group list shows only after an asynchronous fetch, so it is awaited.
        idleUntil(what = "group list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val groups = latestDialog() as AlertDialog
        val names = (0 until groups.listView.adapter.count).map { groups.listView.adapter.getItem(it).toString() }
        // GLOBAL comes first, then the profile's groups in file order.
        assertEquals(listOf("GLOBAL", "节点选择", "其他"), names)
        groups.listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val nodes = latestDialog() as AlertDialog
        val list = nodes.listView
        fun shown() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Each entry ends with a bracketed delay result once its test is done, so all entries
        // ending in ) means every test has finished.
        idleUntil(what = "delays") { shown().all { it.endsWith(")") } }
        val shown = shown()
        // The selected node carries a check mark and a measured delay in milliseconds.
        assertTrue(shown[0], shown[0].matches(Regex("✓ near {2}\\(\\d+ms\\)")))
        // far shows a timeout since nothing listens on its port, and DIRECT is marked as built in.
        assertEquals(listOf("far  (超时)", "DIRECT  (内置)"), shown.drop(1))

        // Picking far selects it in the group, which both the toast and NodeSelector confirm.
        list.performItemClick(null, 1, 1)
        awaitToast("已切换: far")
        assertEquals("far", NodeSelector.current("节点选择"))
    }
}
