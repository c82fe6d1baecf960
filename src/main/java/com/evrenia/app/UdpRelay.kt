package com.evrenia.app

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 按(源客户端端口)维护的 UDP 会话，以 SOCKS5 UDP 格式经本地代理端口转发。
 * 每个客户端端口各自一个 UdpRelay（包含自己的转发 socket）。
 */
class UdpRelay(
    private val vpn: ClashVpnService,
    private val clientIp: ByteArray,
    private val clientPort: Int,
) {
    /**
     * Refreshed only by client packets; proxy replies do not touch it.
     */
    @Volatile var lastActive = System.currentTimeMillis()
    private val closed = AtomicBoolean(false)
    /**
     * Assigned before the writer thread starts, so writeLoop finds it set.
     */
    @Volatile private var socket: DatagramSocket? = null
    /**
     * Unbounded, so onClientPacket never blocks. Each item is destination IP, destination port and
     * payload.
     */
    private val queue = LinkedBlockingQueue<Triple<ByteArray, Int, ByteArray>>()

    /** 启动收发：创建转发 socket 并循环收回执。 */
    fun run() {
        try {
            val sock = DatagramSocket().also { vpn.protectSocket(it); socket = it }
            Thread({ writeLoop() }, "udp-write").start()
            // One buffer is reused for every receive; handleProxyPacket copies what it keeps
            // before the next receive overwrites it.
            val buf = ByteArray(65535)
            while (!closed.get()) {
                val dp = DatagramPacket(buf, buf.size)
                // close() closes the socket, which makes receive throw and ends this loop.
                try { sock.receive(dp) } catch (e: Exception) { break }
                if (dp.length > 0) handleProxyPacket(dp.data, dp.length)
            }
        } finally { close() }
    }

    private fun writeLoop() {
        val sock = socket ?: return
        val proxy = try { InetAddress.getByName("127.0.0.1") } catch (e: Exception) { return }
        while (!closed.get()) {
            // The 2 s timeout lets an idle writer recheck closed; a failed send drops only that
            // datagram.
            val item = try { queue.poll(2, TimeUnit.SECONDS) } catch (e: InterruptedException) { break } ?: continue
            val (dstIp, dstPort, payload) = item
            try {
                val data = buildUdpData(dstIp, dstPort, payload)
                sock.send(DatagramPacket(data, data.size, proxy, MihomoCore.MIXED_PORT))
            } catch (e: Exception) { }
        }
    }

    private fun buildUdpData(dstIp: ByteArray, dstPort: Int, payload: ByteArray): ByteArray {
        val domainStr = FakeDns.resolve(dstIp)
        // The header is RSV (two zero bytes), FRAG 0, ATYP, address and port. For a name, capacity
        // 7 + name + payload counts 4 fixed bytes, the length byte and 2 port bytes; a raw address
        // needs 6 + its length.
        val header = if (domainStr != null) {
            val bytes = domainStr.toByteArray(Charsets.UTF_8)
            ByteArrayOutputStream(7 + bytes.size + payload.size).apply {
                write(0); write(0); write(0); write(0x03); write(bytes.size); write(bytes)
            }
        } else {
            ByteArrayOutputStream(6 + dstIp.size + payload.size).apply {
                write(0); write(0); write(0); write(if (dstIp.size == 4) 0x01 else 0x04); write(dstIp)
            }
        }
        // Example: an IPv4 destination on port 443 yields 00 00 00 01, the four address bytes, 01
        // BB, then the payload.
        header.apply { write((dstPort shr 8) and 0xFF); write(dstPort and 0xFF) }
        header.write(payload)
        return header.toByteArray()
    }

    /** 注入一条客户端 UDP 包（目标 ip/port + 载荷）。 */
    fun onClientPacket(dstIp: ByteArray, dstPort: Int, payload: ByteArray) {
        lastActive = System.currentTimeMillis()
        // Any port-53 datagram is treated as DNS and answered here.
        if (dstPort == 53) { handleDnsQuery(dstIp, payload); return }
        queue.offer(Triple(dstIp, dstPort, payload))
    }

    /** 处理 DNS 查询：A 记录用假 IP 回复，其余类型回空响应。 */
    private fun handleDnsQuery(dnsServerIp: ByteArray, payload: ByteArray) {
        try {
            // Queries that fail to parse, or throw later, get no reply.
            val query = FakeDns.parseQuery(payload) ?: return
            // Type 1 (A) gets a fake address that FakeDns maps to the name; every other type gets
            // a response with no records.
            val response = if (query.qtype == 1) {  // A 记录
                val fake = FakeDns.allocate(query.domain)
                FakeDns.buildAResponse(payload, query.questionEnd, fake)
            } else {
                FakeDns.buildEmptyResponse(payload, query.questionEnd)
            }
            // The reply comes from the server the client addressed and goes to this relay's client
            // port.
            val pkt = IpPacket.buildUdpPacket(dnsServerIp, clientIp, 53, clientPort, response)
            vpn.writeTun(pkt)
        } catch (e: Exception) { }
    }

    /** 处理代理回来的 UDP 包（含 SOCKS5 UDP header）。 */
    private fun handleProxyPacket(data: ByteArray, len: Int) {
        if (len < 4) return
        // ATYP is byte 3. An IPv4 address sits at 4..7 and an IPv6 address at 4..19; a name is a
        // length byte at 4 followed by the name. A 2-byte port comes at offset, then the payload.
        val atyp = data[3].toInt() and 0xFF
        val srcIp: ByteArray
        val offset: Int
        when (atyp) {
            0x01 -> { if (len < 8) return; srcIp = data.copyOfRange(4, 8); offset = 8 }
            0x03 -> {
                val dlen = data[4].toInt() and 0xFF
                if (5 + dlen > len) return
                srcIp = FakeDns.ipBytesFor(String(data, 5, dlen, Charsets.UTF_8))  // 域名反查虚拟 IP
                offset = 5 + dlen
            }
            0x04 -> { if (len < 20) return; srcIp = data.copyOfRange(4, 20); offset = 20 }
            else -> return
        }
        if (offset + 2 > len) return
        // Drops replies whose source cannot be given as a 4- or 16-byte address.
        if (srcIp.size != 4 && srcIp.size != 16) return
        // Big-endian, e.g. bytes 00 35 give port 53.
        val srcPort = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
        val payload = data.copyOfRange(offset + 2, len)
        // 构造发回客户端的 UDP/IP 包：源=目标网站，目标=客户端端口
        val pkt = IpPacket.buildUdpPacket(srcIp, clientIp, srcPort, clientPort, payload)
        vpn.writeTun(pkt)
    }

    fun close() {
        // Runs once. Closing the socket ends run(), and the writer exits at its next poll.
        if (closed.compareAndSet(false, true)) {
            try { socket?.close() } catch (e: Exception) { }
        }
    }
}
