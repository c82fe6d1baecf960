package com.evrenia.app

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单条 TCP 连接的代理。
 *
 * 流控：
 *   - SYN-ACK 通告 mss（客户端能按此分段大包），
 *   - 按客户端通告窗口（clientWnd）与未确认量（sndNxt-sndUna）约束在途字节，
 *   - 仅在 ACK 推进 sndUna 时扩窗；
 *   - ACK 带当前 rcvNxt 与窗口。
 * socket 写由专用发送线程排空队列；接收线程只持锁算窗口并投递。
 */
class TcpRelay(
    private val vpn: ClashVpnService,
    private val clientIp: ByteArray,
    private val clientPort: Int,
    private val dstIp: ByteArray,
    private val dstPort: Int,
    clientInitialSeq: Int,
    clientMss: Int = 0,
) {
    private val socket = Socket()
    private val closed = AtomicBoolean(false)
    /**
     * Our initial sequence number; masking the sign bit makes it start non-negative. Later
     * sequence math is plain Int arithmetic, so it wraps past Int.MAX_VALUE.
     */
    private var sndNxt = Random().nextInt() and 0x7FFFFFFF
    /**
     * The client's SYN consumes one sequence number, so the first expected data byte is its ISN
     * plus one.
     */
    private var rcvNxt = clientInitialSeq + 1

    // 流控状态
    private val lock = Object()
    /**
     * Holds 65535 until the first client segment arrives; every segment, not only ACKs, overwrites
     * it.
     */
    private var clientWnd = 65535   // 客户端通告窗口
    private var sndUna = 0          // 已被客户端确认到的 seq
    /**
     * Set when the FIN is built, so sendFin emits at most one FIN.
     */
    private var finSent = false

    // SYN-ACK 通告的 MSS
    private val mss = 1200
    // 发往客户端的分段大小：客户端 MSS 不在 200..1200 时取 1200
    private val segMss = if (clientMss < 200 || clientMss > mss) mss else clientMss

    @Volatile var lastActive = System.currentTimeMillis()
        private set
    val isClosed: Boolean get() = closed.get()

    private val writeQueue = ArrayBlockingQueue<ByteArray>(512)
    private var output: OutputStream? = null
    /** The socket writer thread; close() interrupts it out of its wait on writeQueue. */
    @Volatile private var writer: Thread? = null

    companion object {
        /**
         * Queued after a client FIN. socketWriteLoop matches it by identity (===), and empty
         * payloads are never queued, so it cannot be mistaken for data.
         */
        private val EMPTY_SENTINEL = ByteArray(0)
    }

    fun run() {
        try {
            vpn.protectSocket(socket)
            // Fixed local proxy endpoint with an 8 s connect timeout; Nagle is then disabled so
            // small writes go out at once.
            socket.connect(InetSocketAddress("127.0.0.1", MihomoCore.MIXED_PORT), 8000)
            socket.tcpNoDelay = true
            val sin: InputStream = socket.getInputStream()
            val sout: OutputStream = socket.getOutputStream()
            output = sout

            // The handshake finishes before the writer thread starts, so client bytes queued
            // meanwhile wait in writeQueue and never interleave with handshake bytes. On refusal
            // the client gets a RST instead of a SYN-ACK.
            if (!socks5Connect(sin, sout, dstIp, dstPort)) {
                sendRst(); return
            }

            Thread({ socketWriteLoop() }, "tcp-tx").also { writer = it }.start()

            // SYN-ACK，通告 MSS
            synchronized(lock) {
                // buildTcp reads sndNxt when called, so the packet carries the ISN. The increment
                // then counts the SYN and sets sndUna equal to sndNxt, leaving nothing in flight.
                writeTcp(IpPacket.TCP_SYN or IpPacket.TCP_ACK, null, mssOpt = mss)
                sndUna = ++sndNxt    // SYN 占一字节，等确认
            }

            // sendData blocks this reader until the whole chunk is segmented, so proxy reads are
            // paced by the client's window.
            val buf = ByteArray(32768)
            while (!closed.get()) {
                val n = sin.read(buf)
                // The proxy ended its side: a FIN goes to the client after pending data is
                // acknowledged, then finally tears down.
                if (n < 0) { sendFin(); return }
                if (n > 0) sendData(buf, n)
            }
        } catch (e: Exception) {
            // An exception after close() comes from the socket being closed under this thread, so
            // no RST is sent then.
            if (!closed.get()) sendRst()
        } finally {
            close()
        }
    }

    /** 来自客户端的 TCP 段。 */
    fun onClientSegment(tcp: IpPacket.TcpHeader, payload: ByteArray) {
        if (closed.get()) return
        lastActive = System.currentTimeMillis()
        try {
            // RST: tear down without replying.
            if ((tcp.flags and IpPacket.TCP_RST) != 0) { close(); return }
            val ackPkt: ByteArray
            synchronized(lock) {
                clientWnd = tcp.window
                if ((tcp.flags and IpPacket.TCP_ACK) != 0) {  // ACK：推进 sndUna（≤sndNxt）
                    val newUna = tcp.ack
                    // Signed differences keep this wrap-safe: an ACK is taken only if it lies
                    // between sndUna and sndNxt. Example: sndUna=100, sndNxt=1300; ack 700 gives
                    // 600, within 0..1200, and is accepted; ack 1400 gives 1300 and is ignored.
                    if (newUna - sndUna >= 0 && newUna - sndUna <= sndNxt - sndUna) sndUna = tcp.ack
                }
                if ((tcp.flags and IpPacket.TCP_FIN) != 0) {  // FIN
                    if (payload.isNotEmpty() && tcp.seq == rcvNxt) {
                        // If the 512-slot queue is full, the payload is dropped and rcvNxt stays
                        // put, so the ACK below does not acknowledge it.
                        if (writeQueue.offer(payload.copyOf())) rcvNxt += payload.size
                    }
                    // The FIN takes one sequence number, only when it comes right after all data
                    // taken so far and is queued; a retransmitted, early or unqueued FIN is just
                    // acknowledged with the current rcvNxt. The sentinel makes the writer
                    // half-close the proxy socket while proxy-to-client data keeps flowing.
                    if (tcp.seq + payload.size == rcvNxt && writeQueue.offer(EMPTY_SENTINEL)) rcvNxt += 1
                    ackPkt = buildTcp(IpPacket.TCP_ACK, null)
                } else {
                    // Only in-order data is accepted; other segments are dropped and the ACK
                    // repeats the current rcvNxt.
                    if (payload.isNotEmpty() && tcp.seq == rcvNxt) {
                        if (writeQueue.offer(payload.copyOf())) rcvNxt += payload.size
                    }
                    // 每个段都回 ACK（携带最新 rcvNxt/wnd）
                    ackPkt = buildTcp(IpPacket.TCP_ACK, null)
                }
                lock.notifyAll()                        // 唤醒 sendData 等待可写
            }
            // The ACK was built under lock with the updated rcvNxt, but it is written outside the
            // lock.
            vpn.writeTun(ackPkt)
        } catch (e: Exception) {
            close()
        }
    }

    /** 把载荷按窗口分段发出（受客户端通告窗口约束，阻塞等 ACK）。 */
    private fun sendData(src: ByteArray, len: Int) {
        var off = 0
        var misses = 0
        while (off < len && !closed.get()) {
            val seg = nextSegment(src, off, len)
            if (seg != null) {
                off += seg.second
                vpn.writeTun(seg.first)
                misses = 0
            } else {
                if (closed.get()) return
                if (++misses > 150) { sendRst(); close(); return }   // ~30s 无进展
            }
        }
    }

    /**
     * 取下一段 (tunPacket, payloadLen)：受客户端通告窗口约束，零窗口时最多等 15s；
     * 无可用窗口时返回 null，由调用方重试。
     */
    private fun nextSegment(src: ByteArray, off: Int, len: Int): Pair<ByteArray, Int>? {
        synchronized(lock) {
            if (closed.get()) return null
            var waited = 0
            // Each wait is at most 200 ms, and any client segment's notifyAll cuts it short. After
            // 15 s of zero window it falls through to the allowed check.
            while (clientWnd <= 0 && waited < 15000) {   // 零窗口：等客户端窗口推进
                try { lock.wait(200); waited += 200 } catch (e: InterruptedException) { return null }
            }
            if (closed.get()) return null
            val inflight = sndNxt - sndUna
            val allowed = clientWnd - inflight
            if (allowed <= 0) {                          // 没位置：再等一轮 ACK
                try { lock.wait(200) } catch (e: InterruptedException) { return null }
                return null
            }
            // Example: segMss 1200, 5000 bytes left, clientWnd 65535, inflight 64735 gives allowed
            // 800, so n = 800.
            val n = minOf(segMss, len - off, allowed)
            // Built before sndNxt advances, so the segment carries the sequence number of its
            // first byte.
            val seg = buildTcp(IpPacket.TCP_ACK, src.copyOfRange(off, off + n))
            sndNxt += n
            return Pair(seg, n)
        }
    }

    /** 等所有数据被确认后再发 FIN。 */
    private fun sendFin() {
        val fin: ByteArray
        synchronized(lock) {
            if (finSent || closed.get()) return
            var waited = 0
            // Waits up to 5 s for outstanding data to be acknowledged, polling every 100 ms or on
            // notify. The FIN goes out even if some data is still unacknowledged.
            while (sndNxt != sndUna && waited < 5000 && !closed.get()) {
                try { lock.wait(100); waited += 100 } catch (e: InterruptedException) { break }
            }
            if (closed.get()) return
            // The FIN takes one sequence number, hence the increment.
            fin = buildTcp(IpPacket.TCP_FIN or IpPacket.TCP_ACK, null)
            sndNxt += 1
            finSent = true
        }
        vpn.writeTun(fin)
    }

    /**
     * Every caller here holds lock, so seq and ack come from one consistent state. The advertised
     * window is always 65535, whatever the writeQueue fill.
     */
    private fun buildTcp(flags: Int, payload: ByteArray?, mssOpt: Int = 0): ByteArray =
        IpPacket.buildTcpPacket(
            dstIp, clientIp, dstPort, clientPort, sndNxt, rcvNxt, flags, 65535, payload, mssOpt
        )

    private fun writeTcp(flags: Int, payload: ByteArray?, mssOpt: Int = 0) {
        vpn.writeTun(buildTcp(flags, payload, mssOpt))
    }

    private fun sendRst() {
        try {
            synchronized(lock) {
                // RST|ACK with window 0 and no payload. Errors are swallowed because the connection
                // is being dropped anyway.
                val rst = IpPacket.buildTcpPacket(dstIp, clientIp, dstPort, clientPort, sndNxt, rcvNxt, IpPacket.TCP_RST or IpPacket.TCP_ACK, 0, ByteArray(0))
                vpn.writeTun(rst)
            }
        } catch (e: Exception) { }
    }

    private fun socketWriteLoop() {
        // output is assigned in run() before this thread is started.
        val sout = output ?: return
        while (!closed.get()) {
            val data = try { writeQueue.take() } catch (e: InterruptedException) { break }
            if (data === EMPTY_SENTINEL) {
                // Shuts down only the output side so the proxy sees EOF, then keeps waiting on the
                // queue.
                try { sout.flush(); socket.shutdownOutput() } catch (e: Exception) { close() }
                continue
            }
            try {
                sout.write(data); sout.flush()
            } catch (e: Exception) {
                close(); break
            }
        }
    }

    private fun socks5Connect(ins: InputStream, outs: OutputStream, dstIp: ByteArray, dstPort: Int): Boolean {
        // Greeting that offers only method 0x00 (no authentication); any other choice fails the
        // connect.
        outs.write(byteArrayOf(0x05, 0x01, 0x00)); outs.flush()
        val greet = ByteArray(2); readFully(ins, greet)
        if (greet[0] != 0x05.toByte() || greet[1] != 0x00.toByte()) return false

        val req = ByteArrayOutputStream()
        req.write(0x05); req.write(0x01); req.write(0x00)
        // A fake IP from FakeDns is sent as its original name (ATYP 0x03) so the proxy resolves
        // it; other addresses go raw as 0x01 (4 bytes) or 0x04 (16 bytes).
        val domainStr = FakeDns.resolve(dstIp)
        if (domainStr != null) {
            // fake-ip 对应的域名：按域名交给代理
            val bytes = domainStr.toByteArray(Charsets.UTF_8)
            req.write(0x03); req.write(bytes.size); req.write(bytes)
        } else {
            req.write(if (dstIp.size == 4) 0x01 else 0x04)
            req.write(dstIp)
        }
        // Port in network byte order, e.g. 443 becomes 0x01 0xBB.
        req.write((dstPort shr 8) and 0xFF); req.write(dstPort and 0xFF)
        outs.write(req.toByteArray()); outs.flush()

        // Reply header is VER, REP (0x00 = success), RSV, ATYP. The bound address after it is read
        // and discarded so the stream starts at relayed data.
        val resp = ByteArray(4); readFully(ins, resp)
        if (resp[0] != 0x05.toByte() || resp[1] != 0x00.toByte()) return false
        skipAddress(ins, resp[3].toInt())
        return true
    }

    private fun skipAddress(ins: InputStream, atyp: Int) {
        val skip = when (atyp) {
            0x01 -> 4
            0x03 -> { val l = ByteArray(1); readFully(ins, l); l[0].toInt() and 0xFF }
            0x04 -> 16
            else -> return
        }
        // Two extra bytes for the bound port.
        val buf = ByteArray(skip + 2); readFully(ins, buf)
    }

    /**
     * Blocks until buf is full. It throws EOFException if the stream ends first, which run() turns
     * into a RST.
     */
    private fun readFully(ins: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = ins.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException(); off += n
        }
    }

    fun close() {
        // compareAndSet makes teardown run once, even though close is reached from several
        // threads.
        if (closed.compareAndSet(false, true)) {
            try { socket.close() } catch (e: Exception) { }
            writer?.interrupt()                         // 唤醒阻塞在队列上的发送线程
            synchronized(lock) { lock.notifyAll() }   // 唤醒可能阻塞在 sendData 的线程
        }
    }
}
