/*
 * The VPN: CONNECT starts the mihomo core on the current profile, opens the TUN device and relays
 * its packets through the core's SOCKS5 port (TcpRelay per connection, UdpRelay per client port,
 * DNS answered by FakeDns inside UdpRelay); DISCONNECT, a revoke or destroy tear it all down.
 * Start and stop run one after another on a single worker thread; VpnStatus carries the state.
 */
package com.evrenia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ClashVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.evrenia.app.action.CONNECT"
        const val ACTION_DISCONNECT = "com.evrenia.app.action.DISCONNECT"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val TCP_IDLE_MS = 5 * 60_000L
        private const val UDP_IDLE_MS = 60_000L
    }

    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var tun: ParcelFileDescriptor? = null
    private var tunOut: FileOutputStream? = null
    /** 按 客户端端口:目标地址:目标端口 保存的 TCP 连接 */
    private val tcpRelays = ConcurrentHashMap<String, TcpRelay>()
    /** 按客户端端口保存的 UDP 会话 */
    private val udpRelays = ConcurrentHashMap<Int, UdpRelay>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            worker.execute { stopVpn() }
        } else {
            // startForegroundService 要求尽快进入前台
            VpnStatus.setState(VpnStatus.State.CONNECTING)
            startForegroundNotice()
            worker.execute { startVpn() }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        worker.execute { stopVpn() }
    }

    override fun onDestroy() {
        stopVpn()
        worker.shutdown()
        super.onDestroy()
    }

    private fun startForegroundNotice() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun startVpn() {
        try {
            val profile = ProfileManager.current(this) ?: throw Exception("没有可用的配置")
            val config = ConfigImporter.prepareForCore(this, profile)
            MihomoCore.start(this, config.absolutePath).getOrThrow()
            // 等内核控制接口就绪后再应用已保存的模式
            var waited = 0
            while (ModeManager.current() == null) {
                if (waited >= 15_000 || !MihomoCore.isRunning) throw Exception("内核控制接口无响应")
                Thread.sleep(200); waited += 200
            }
            ModeManager.applySaved().onFailure { VpnStatus.log("应用代理模式失败: ${it.message}") }

            val pfd = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.19.0.2")
                // 内核自己的流量直接出去，不再进入 TUN
                .addDisallowedApplication(packageName)
                .establish() ?: throw Exception("无法建立 VPN 接口")
            tun = pfd
            tunOut = FileOutputStream(pfd.fileDescriptor)
            Thread({ readLoop(pfd) }, "tun-read").start()
            VpnStatus.log("VPN 已连接: ${ProfileManager.displayName(profile)}")
            VpnStatus.setState(VpnStatus.State.CONNECTED)
        } catch (e: Exception) {
            VpnStatus.log("连接失败: ${e.message}")
            teardown()
            VpnStatus.setState(VpnStatus.State.ERROR)
        }
    }

    private fun stopVpn() {
        if (VpnStatus.state == VpnStatus.State.IDLE) return
        VpnStatus.setState(VpnStatus.State.STOPPING)
        teardown()
        VpnStatus.log("VPN 已断开")
        VpnStatus.setState(VpnStatus.State.IDLE)
    }

    private fun teardown() {
        tcpRelays.values.forEach { it.close() }; tcpRelays.clear()
        udpRelays.values.forEach { it.close() }; udpRelays.clear()
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        tunOut = null
        MihomoCore.stop()
        FakeDns.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 逐包读取 TUN：TCP 按四元组交给 TcpRelay，UDP 按客户端端口交给 UdpRelay */
    private fun readLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val buf = ByteArray(65535)
        var lastSweep = System.currentTimeMillis()
        while (tun === pfd) {
            val n = try { input.read(buf) } catch (_: Exception) { -1 }
            if (n < 0) break
            try { handlePacket(buf, n) } catch (e: Exception) { VpnStatus.log("处理数据包失败: ${e.message}") }
            val now = System.currentTimeMillis()
            if (now - lastSweep > 10_000) { sweep(now); lastSweep = now }
        }
    }

    private fun handlePacket(buf: ByteArray, n: Int) {
        val ip = IpPacket.parseIp(buf, n) ?: return
        when (ip.protocol) {
            IpPacket.PROTO_TCP -> {
                val tcp = IpPacket.parseTcp(buf, ip) ?: return
                val key = "${tcp.srcPort}:${ip.dstIp.joinToString(".") { (it.toInt() and 0xFF).toString() }}:${tcp.dstPort}"
                val payload = buf.copyOfRange(tcp.payloadOffset, tcp.payloadOffset + tcp.payloadLength)
                val isSyn = (tcp.flags and IpPacket.TCP_SYN) != 0 && (tcp.flags and IpPacket.TCP_ACK) == 0
                if (isSyn) {
                    tcpRelays.remove(key)?.close()
                    val relay = TcpRelay(this, ip.srcIp, tcp.srcPort, ip.dstIp, tcp.dstPort, tcp.seq, tcp.mss)
                    tcpRelays[key] = relay
                    Thread({ relay.run() }, "tcp-relay").start()
                } else {
                    tcpRelays[key]?.onClientSegment(tcp, payload)
                }
            }
            IpPacket.PROTO_UDP -> {
                val udp = IpPacket.parseUdp(buf, ip) ?: return
                val relay = udpRelays.getOrPut(udp.srcPort) {
                    UdpRelay(this, ip.srcIp, udp.srcPort).also { r -> Thread({ r.run() }, "udp-relay").start() }
                }
                relay.onClientPacket(ip.dstIp, udp.dstPort,
                    buf.copyOfRange(udp.payloadOffset, udp.payloadOffset + udp.payloadLength))
            }
        }
    }

    /** 清掉已关闭或长时间无活动的会话 */
    private fun sweep(now: Long) {
        tcpRelays.entries.removeIf { (_, r) ->
            (r.isClosed || now - r.lastActive > TCP_IDLE_MS).also { if (it) r.close() }
        }
        udpRelays.entries.removeIf { (_, r) ->
            (now - r.lastActive > UDP_IDLE_MS).also { if (it) r.close() }
        }
    }

    fun protectSocket(socket: Socket): Boolean = protect(socket)

    fun protectSocket(socket: DatagramSocket): Boolean = protect(socket)

    fun writeTun(packet: ByteArray) {
        val out = tunOut ?: return
        synchronized(out) {
            try { out.write(packet) } catch (_: Exception) {}
        }
    }
}
