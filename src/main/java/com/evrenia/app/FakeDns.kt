package com.evrenia.app

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 轻量 Fake-IP DNS.
 *
 * 对 DNS 查询在本地分配一个 198.18.x.x 内的"假 IP", 并在本地保存 假IP ↔ 域名 的映射表,
 * 之后可由假 IP 反查出原始域名.
 *
 * A 记录应答的 TTL 为 60 秒.
 */
object FakeDns {
    // 假 IP 在 198.18.0.0/16 段内分配
    private val domainToIp = ConcurrentHashMap<String, String>()
    private val ipToDomain = ConcurrentHashMap<String, String>()
    private val counter = AtomicInteger(0)

    /** 给域名分配或复用一个假 IP (无锁快路径 + 偶发加锁分配) */
    fun allocate(domain: String): String {
        domainToIp[domain]?.let { return it }
        synchronized(this) {
            // 双重检查
            domainToIp[domain]?.let { return it }
            var n = counter.incrementAndGet()
            if (n and 0xFFFF == 0) n = counter.incrementAndGet() // 低 16 位回绕到 0 时跳过网络地址
            val low16 = n and 0xFFFF
            val mid = (low16 shr 8) and 0xFF
            val lo = n and 0xFF
            val ip = "198.18.$mid.$lo"
            domainToIp[domain] = ip
            // 回绕后复用的假 IP：旧域名的映射作废，下次查询重新分配
            ipToDomain.put(ip, domain)?.let { domainToIp.remove(it) }
            return ip
        }
    }

    fun resolve(ip: ByteArray): String? {
        if (ip.size != 4) return null
        val a = ip[0].toInt() and 0xFF
        val b = ip[1].toInt() and 0xFF
        if (a != 198 || b != 18) return null
        val key = "$a.$b.${ip[2].toInt() and 0xFF}.${ip[3].toInt() and 0xFF}"
        return ipToDomain[key]
    }

    fun ipBytesFor(domain: String): ByteArray {
        val ip = allocate(domain)
        return ip.split('.').map { (it.toInt() and 0xFF).toByte() }.toByteArray()
    }

    fun clear() {
        domainToIp.clear()
        ipToDomain.clear()
        counter.set(0)
    }

    /**
     * 解析一个 DNS 查询: 返回 (id, 域名, qtype, question 区末尾偏移).
     * 仅解析 QDCOUNT=1 的标准查询, 不支持压缩指针.
     */
    fun parseQuery(payload: ByteArray): DnsQuery? {
        if (payload.size < 17) return null
        val id = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        if ((payload[2].toInt() and 0x80) != 0) return null // QR=1 不是查询
        val qdCount = ((payload[4].toInt() and 0xFF) shl 8) or (payload[5].toInt() and 0xFF)
        if (qdCount != 1) return null

        var p = 12
        val labels = mutableListOf<String>()
        while (p < payload.size) {
            val len = payload[p].toInt() and 0xFF
            if (len == 0) { p++; break }
            if (len and 0xC0 == 0xC0) return null // 压缩指针, 查询里不应出现
            p++
            if (p + len > payload.size) return null
            labels.add(String(payload, p, len, Charsets.UTF_8))
            p += len
        }
        if (labels.isEmpty()) return null
        if (p + 4 > payload.size) return null
        val qtype = ((payload[p].toInt() and 0xFF) shl 8) or (payload[p + 1].toInt() and 0xFF)
        val domain = labels.joinToString(".").lowercase()
        return DnsQuery(id, domain, qtype, p + 4)
    }

    /** 构造一个 A 记录应答. */
    fun buildAResponse(query: ByteArray, questionEnd: Int, fakeIp: String): ByteArray {
        val ipParts = fakeIp.split('.').map { it.toInt() and 0xFF }
        val resp = ByteArray(questionEnd + 16)
        // header: 复用查询的 ID 与 question, 设置 QR=1 RD=1 RA=1, QDCOUNT=1 ANCOUNT=1
        System.arraycopy(query, 0, resp, 0, questionEnd)
        resp[2] = (0x81).toByte()
        resp[3] = (0x80).toByte()
        resp[4] = 0; resp[5] = 1 // QDCOUNT
        resp[6] = 0; resp[7] = 1 // ANCOUNT
        resp[8] = 0; resp[9] = 0 // NSCOUNT
        resp[10] = 0; resp[11] = 0 // ARCOUNT
        // answer: 名字指针 -> 0xC00C, TYPE=A, CLASS=IN, TTL=60, RDLENGTH=4
        var p = questionEnd
        resp[p++] = 0xC0.toByte(); resp[p++] = 0x0C.toByte()
        resp[p++] = 0; resp[p++] = 1 // TYPE A
        resp[p++] = 0; resp[p++] = 1 // CLASS IN
        resp[p++] = 0; resp[p++] = 0; resp[p++] = 0; resp[p++] = 60 // TTL
        resp[p++] = 0; resp[p++] = 4 // RDLENGTH
        resp[p++] = ipParts[0].toByte(); resp[p++] = ipParts[1].toByte()
        resp[p++] = ipParts[2].toByte(); resp[p++] = ipParts[3].toByte()
        return resp
    }

    /** 构造空应答 (ANCOUNT=0). */
    fun buildEmptyResponse(query: ByteArray, questionEnd: Int): ByteArray {
        val resp = ByteArray(questionEnd)
        System.arraycopy(query, 0, resp, 0, questionEnd)
        resp[2] = (0x81).toByte()
        resp[3] = (0x80).toByte()
        resp[4] = 0; resp[5] = 1
        resp[6] = 0; resp[7] = 0 // ANCOUNT=0
        resp[8] = 0; resp[9] = 0
        resp[10] = 0; resp[11] = 0
        return resp
    }

    data class DnsQuery(val id: Int, val domain: String, val qtype: Int, val questionEnd: Int)
}
