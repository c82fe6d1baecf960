package com.evrenia.app

/**
 * Parses and builds IP+TCP/UDP packets. No Android dependency —
 * pure networking math.
 */
object IpPacket {

    /**
     * Offsets in this header are indexes into the original packet array, so payloadOffset plus
     * payloadLength marks the transport segment without copying it. For IPv6, ttl holds the hop
     * limit and protocol holds the final next-header value after any extension headers.
     */
    data class IpHeader(
        val version: Int,
        val protocol: Int,
        val srcIp: ByteArray,
        val dstIp: ByteArray,
        val ttl: Int,
        val payloadOffset: Int,
        val payloadLength: Int
    )

    /**
     * payloadOffset is an absolute index into the packet. mss is 0 when no MSS option was present.
     * seq and ack are raw 32-bit values and may be negative as Int.
     */
    data class TcpHeader(
        val srcPort: Int,
        val dstPort: Int,
        val seq: Int,
        val ack: Int,
        val flags: Int,
        val headerLen: Int,
        val payloadOffset: Int,
        val payloadLength: Int,
        val window: Int,
        val mss: Int
    )

    /**
     * length is the UDP length field, which counts the 8-byte header, so payloadLength is length
     * minus 8.
     */
    data class UdpHeader(
        val srcPort: Int,
        val dstPort: Int,
        val length: Int,
        val payloadOffset: Int,
        val payloadLength: Int
    )

    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    // TCP flags
    const val TCP_FIN = 0x01
    const val TCP_SYN = 0x02
    const val TCP_RST = 0x04
    const val TCP_PSH = 0x08
    const val TCP_ACK = 0x10

    /**
     * Only the first length bytes of packet are read. The version is the high nibble of byte 0, so
     * 0x45 selects IPv4 and 0x60 selects IPv6; any other version returns null.
     */
    fun parseIp(packet: ByteArray, length: Int): IpHeader? {
        if (length < 20) return null
        val version = (packet[0].toInt() shr 4) and 0x0f
        return when (version) {
            4 -> parseIpv4(packet, length)
            6 -> parseIpv6(packet, length)
            else -> null
        }
    }

    private fun parseIpv4(packet: ByteArray, length: Int): IpHeader? {
        if (length < 20) return null
        // The low nibble counts 32-bit words: 0x45 gives 5 * 4 = 20 bytes, the minimum with no
        // options.
        val ihl = (packet[0].toInt() and 0x0f) * 4
        if (ihl < 20 || length < ihl) return null
        val totalLen = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
        val flagsFrag = ((packet[6].toInt() and 0xff) shl 8) or (packet[7].toInt() and 0xff)
        // Mask 0x3fff covers the More Fragments bit and the 13-bit offset but not Don't Fragment.
        // So 0x4000 passes, while 0x2000 or any nonzero offset returns null.
        if (flagsFrag and 0x3fff != 0) return null // discard fragments
        val protocol = packet[9].toInt() and 0xff
        val ttl = packet[8].toInt() and 0xff
        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)
        // The payload length comes from the header's total length rather than the buffer length,
        // so bytes past totalLen are ignored.
        if (totalLen > length) return null
        val payloadLen = totalLen - ihl
        if (payloadLen < 0) return null
        return IpHeader(4, protocol, srcIp, dstIp, ttl, ihl, payloadLen)
    }

    private fun parseIpv6(packet: ByteArray, length: Int): IpHeader? {
        if (length < 40) return null
        // The IPv6 payload length excludes the fixed 40-byte header and includes any extension
        // headers.
        val payloadLen = ((packet[4].toInt() and 0xff) shl 8) or (packet[5].toInt() and 0xff)
        if (40 + payloadLen > length) return null
        var nextHeader = packet[6].toInt() and 0xff
        val hopLimit = packet[7].toInt() and 0xff
        val srcIp = packet.copyOfRange(8, 24)
        val dstIp = packet.copyOfRange(24, 40)

        var offset = 40

        // Walk extension header chain to find TCP/UDP
        var iterations = 0
        // At most eight headers are examined; a longer chain falls through to null.
        while (iterations++ < 8) {
            when (nextHeader) {
                PROTO_TCP, PROTO_UDP -> {
                    // Extension bytes already skipped are subtracted: with payloadLen 100 and one
                    // 16-byte header, offset is 56 and remaining is 84.
                    val remaining = payloadLen - (offset - 40)
                    if (remaining < 0) return null
                    return IpHeader(6, nextHeader, srcIp, dstIp, hopLimit, offset, remaining)
                }
                0, 43, 60, 51 -> {
                    // Hop-by-Hop (0), Routing (43), Dest Opts (60), AH (51)
                    if (offset + 2 > length) return null
                    // AH counts its length in 4-byte units minus 2, while the others use 8-byte
                    // units minus 1. So a length byte of 1 means 16 bytes for Hop-by-Hop but 12
                    // for AH.
                    val extLen = if (nextHeader == 51) {
                        ((packet[offset + 1].toInt() and 0xff) + 2) * 4
                    } else {
                        ((packet[offset + 1].toInt() and 0xff) + 1) * 8
                    }
                    nextHeader = packet[offset].toInt() and 0xff
                    offset += extLen
                }
                44 -> {
                    // Fragment header (8 bytes fixed)
                    if (offset + 8 > length) return null
                    // The top 13 bits of this field hold the offset in 8-byte units and the low
                    // bits hold flags. Mask 0xfff8 therefore lets a first fragment through even
                    // when its More Fragments flag is set.
                    val fragOffset = ((packet[offset + 2].toInt() and 0xff) shl 8) or
                            (packet[offset + 3].toInt() and 0xff)
                    if (fragOffset and 0xfff8 != 0) return null // drop non-first fragments
                    nextHeader = packet[offset].toInt() and 0xff
                    offset += 8
                }
                else -> return null
            }
        }
        return null
    }

    /**
     * Reads from hdr.payloadOffset, so hdr must come from parseIp on the same array. At least the
     * 20-byte fixed header is required.
     */
    fun parseTcp(packet: ByteArray, hdr: IpHeader): TcpHeader? {
        val off = hdr.payloadOffset
        val tcpLen = hdr.payloadLength
        if (tcpLen < 20) return null
        val srcPort = ((packet[off].toInt() and 0xff) shl 8) or (packet[off + 1].toInt() and 0xff)
        val dstPort = ((packet[off + 2].toInt() and 0xff) shl 8) or (packet[off + 3].toInt() and 0xff)
        val seq = readInt(packet, off + 4)
        val ack = readInt(packet, off + 8)
        // The data offset is the high nibble in 32-bit words: 0x50 gives 20 bytes, and 0x60 gives
        // 24, which leaves room for one MSS option.
        val dataOffset = ((packet[off + 12].toInt() shr 4) and 0x0f) * 4
        val flags = packet[off + 13].toInt() and 0xff
        val window = ((packet[off + 14].toInt() and 0xff) shl 8) or (packet[off + 15].toInt() and 0xff)
        if (dataOffset < 20) return null
        val payloadLen = tcpLen - dataOffset
        if (payloadLen < 0) return null

        // Extract MSS from TCP options if present
        var mss = 0
        if (dataOffset > 20) {
            var o = off + 20
            val end = off + dataOffset
            // Options are scanned only inside the header. Kind 0 ends the list and kind 1 is a
            // single padding byte. Every other kind has a length byte that covers itself and the
            // kind byte; a length under 2 stops the scan, so the loop always advances.
            while (o < end) {
                val kind = packet[o].toInt() and 0xff
                if (kind == 0) break
                if (kind == 1) { o++; continue }
                if (o + 1 < end) {
                    val len = packet[o + 1].toInt() and 0xff
                    if (len < 2) break
                    // Only an MSS option (kind 2, length 4) is read. The two bytes after kind and
                    // length hold the value, e.g. 0x05 0xb4 gives 1460.
                    if (kind == 2 && len == 4 && o + 3 < end) {
                        mss = ((packet[o + 2].toInt() and 0xff) shl 8) or
                               (packet[o + 3].toInt() and 0xff)
                    }
                    o += len
                } else break
            }
        }

        return TcpHeader(srcPort, dstPort, seq, ack, flags, dataOffset,
            off + dataOffset, payloadLen, window, mss)
    }

    fun parseUdp(packet: ByteArray, hdr: IpHeader): UdpHeader? {
        val off = hdr.payloadOffset
        // Eight bytes is the fixed UDP header.
        if (hdr.payloadLength < 8) return null
        val srcPort = ((packet[off].toInt() and 0xff) shl 8) or (packet[off + 1].toInt() and 0xff)
        val dstPort = ((packet[off + 2].toInt() and 0xff) shl 8) or (packet[off + 3].toInt() and 0xff)
        val length = ((packet[off + 4].toInt() and 0xff) shl 8) or (packet[off + 5].toInt() and 0xff)
        // A UDP length larger than the IP payload returns null. A smaller one is accepted, and the
        // bytes past it are left out of payloadLength.
        if (length > hdr.payloadLength) return null
        // A length of 8 gives an empty payload; a length below 8 returns null.
        val payloadLen = length - 8
        if (payloadLen < 0) return null
        return UdpHeader(srcPort, dstPort, length, off + 8, payloadLen)
    }

    private fun readInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 24) or
        ((b[off + 1].toInt() and 0xff) shl 16) or
        ((b[off + 2].toInt() and 0xff) shl 8) or
        (b[off + 3].toInt() and 0xff)
    /**
     * Every IPv4 packet this object builds shares this counter. The first identification is 1, and
     * the counter wraps to 0 after 0xffff.
     */
    private fun nextIdent(): Int { identCounter = (identCounter + 1) and 0xffff; return identCounter }
    private var identCounter = 0

    // ── Packet builders ──

    fun buildTcpPacket(
        srcIp: ByteArray, dstIp: ByteArray,
        srcPort: Int, dstPort: Int,
        seq: Int, ack: Int, flags: Int, window: Int,
        payload: ByteArray?,
        mss: Int = 0
    ): ByteArray {
        // When mss is positive, the header grows to 24 bytes to hold one MSS option.
        val optLen = if (mss > 0) 4 else 0
        val tcpLen = 20 + optLen + (payload?.size ?: 0)
        val seg = ByteArray(tcpLen)
        seg[0] = (srcPort shr 8 and 0xff).toByte(); seg[1] = (srcPort and 0xff).toByte()
        seg[2] = (dstPort shr 8 and 0xff).toByte(); seg[3] = (dstPort and 0xff).toByte()
        writeInt(seg, 4, seq); writeInt(seg, 8, ack)
        // The header length in words goes in the high nibble: (20 + 4) / 4 = 6, shifted left,
        // gives 0x60. Only the low 8 flag bits fit in byte 13.
        seg[12] = ((20 + optLen) / 4 shl 4).toByte(); seg[13] = flags.toByte()
        seg[14] = (window shr 8 and 0xff).toByte(); seg[15] = (window and 0xff).toByte()
        if (mss > 0) {
            seg[20] = 2; seg[21] = 4
            seg[22] = (mss shr 8 and 0xff).toByte(); seg[23] = (mss and 0xff).toByte()
        }
        if (payload != null) System.arraycopy(payload, 0, seg, 20 + optLen, payload.size)
        // TCP checksum
        val cs = transportChecksum(srcIp, dstIp, PROTO_TCP, seg)
        seg[16] = (cs shr 8 and 0xff).toByte(); seg[17] = (cs and 0xff).toByte()
        return wrapIp(srcIp, dstIp, PROTO_TCP, seg)
    }

    /**
     * The UDP checksum needs the IP addresses for its pseudo header, so it is computed on the
     * segment before wrapIp adds the IP header.
     */
    fun buildUdpPacket(
        srcIp: ByteArray, dstIp: ByteArray,
        srcPort: Int, dstPort: Int,
        payload: ByteArray
    ): ByteArray {
        val seg = ByteArray(8 + payload.size)
        seg[0] = (srcPort shr 8 and 0xff).toByte(); seg[1] = (srcPort and 0xff).toByte()
        seg[2] = (dstPort shr 8 and 0xff).toByte(); seg[3] = (dstPort and 0xff).toByte()
        val len = 8 + payload.size
        seg[4] = (len shr 8 and 0xff).toByte(); seg[5] = (len and 0xff).toByte()
        System.arraycopy(payload, 0, seg, 8, payload.size)
        val cs = transportChecksum(srcIp, dstIp, PROTO_UDP, seg)
        seg[6] = (cs shr 8 and 0xff).toByte(); seg[7] = (cs and 0xff).toByte()
        return wrapIp(srcIp, dstIp, PROTO_UDP, seg)
    }

    /**
     * The address size picks the version: 4 bytes builds IPv4, and any other size is copied as 16
     * bytes of IPv6. Both versions use 64 for TTL or hop limit and add no options or extension
     * headers, so proto is written directly as protocol or next header.
     */
    private fun wrapIp(srcIp: ByteArray, dstIp: ByteArray, proto: Int, payload: ByteArray): ByteArray {
        val isV4 = srcIp.size == 4
        val hdrLen = if (isV4) 20 else 40
        val pkt = ByteArray(hdrLen + payload.size)
        if (isV4) {
            // 0x45 is version 4 with a 20-byte header. Bytes 2 and 3 hold the length of the whole
            // packet.
            pkt[0] = 0x45
            pkt[2] = (pkt.size shr 8 and 0xff).toByte(); pkt[3] = (pkt.size and 0xff).toByte()
            val id = nextIdent()
            pkt[4] = (id shr 8 and 0xff).toByte(); pkt[5] = (id and 0xff).toByte()
            // DF with a zero offset also passes parseIpv4, whose fragment mask ignores this bit.
            pkt[6] = 0x40 // DF flag (Don't Fragment)
            pkt[7] = 0x00
            pkt[8] = 64
            pkt[9] = proto.toByte()
            System.arraycopy(srcIp, 0, pkt, 12, 4)
            System.arraycopy(dstIp, 0, pkt, 16, 4)
            // Computed over the 20 header bytes while bytes 10 and 11 are still zero.
            val cs = ipv4Checksum(pkt, 20)
            pkt[10] = (cs shr 8 and 0xff).toByte(); pkt[11] = (cs and 0xff).toByte()
        } else {
            pkt[0] = 0x60
            // The IPv6 payload length counts only the transport segment, not this 40-byte header.
            // Traffic class and flow label stay zero.
            pkt[4] = (payload.size shr 8 and 0xff).toByte(); pkt[5] = (payload.size and 0xff).toByte()
            pkt[6] = proto.toByte()
            pkt[7] = 64
            System.arraycopy(srcIp, 0, pkt, 8, 16)
            System.arraycopy(dstIp, 0, pkt, 24, 16)
        }
        System.arraycopy(payload, 0, pkt, hdrLen, payload.size)
        return pkt
    }

    private fun writeInt(b: ByteArray, off: Int, v: Int) {
        b[off] = (v shr 24 and 0xff).toByte(); b[off + 1] = (v shr 16 and 0xff).toByte()
        b[off + 2] = (v shr 8 and 0xff).toByte(); b[off + 3] = (v and 0xff).toByte()
    }

    /**
     * Forms the ones' complement sum of big-endian 16-bit words, padding an odd final byte with a
     * zero low byte. The Long accumulator holds carries until the fold, e.g. 0x12345 folds to
     * 0x2345 + 1 = 0x2346. The result is then inverted.
     */
    private fun ipv4Checksum(b: ByteArray, len: Int): Int {
        var sum = 0L; var i = 0
        while (i < len - 1) { sum += ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff); i += 2 }
        if (i < len) sum += (b[i].toInt() and 0xff) shl 8
        while (sum shr 16 > 0) sum = (sum and 0xffff) + (sum shr 16)
        return ((sum.toInt() and 0xffff).inv()) and 0xffff
    }

    /**
     * The pseudo header adds the addresses, the protocol and the segment length to the sum before
     * the segment itself. For IPv6, the length is a 32-bit field added as two 16-bit halves. The
     * checksum bytes in seg must be zero.
     */
    private fun transportChecksum(srcIp: ByteArray, dstIp: ByteArray, proto: Int, seg: ByteArray): Int {
        var sum = 0L
        if (srcIp.size == 4) {
            sum += ((srcIp[0].toInt() and 0xff) shl 8 or (srcIp[1].toInt() and 0xff)).toLong()
            sum += ((srcIp[2].toInt() and 0xff) shl 8 or (srcIp[3].toInt() and 0xff)).toLong()
            sum += ((dstIp[0].toInt() and 0xff) shl 8 or (dstIp[1].toInt() and 0xff)).toLong()
            sum += ((dstIp[2].toInt() and 0xff) shl 8 or (dstIp[3].toInt() and 0xff)).toLong()
            sum += proto
            sum += seg.size
        } else {
            // IPv6 pseudo header
            var i = 0
            while (i < 16) { sum += ((srcIp[i].toInt() and 0xff) shl 8 or (srcIp[i + 1].toInt() and 0xff)).toLong(); i += 2 }
            i = 0
            while (i < 16) { sum += ((dstIp[i].toInt() and 0xff) shl 8 or (dstIp[i + 1].toInt() and 0xff)).toLong(); i += 2 }
            sum += (seg.size shr 16) and 0xffff
            sum += seg.size and 0xffff
            sum += proto
        }
        var i = 0
        while (i < seg.size - 1) { sum += ((seg[i].toInt() and 0xff) shl 8) or (seg[i + 1].toInt() and 0xff); i += 2 }
        if (i < seg.size) sum += (seg[i].toInt() and 0xff) shl 8
        while (sum shr 16 > 0) sum = (sum and 0xffff) + (sum shr 16)
        val result = ((sum.toInt() and 0xffff).inv()) and 0xffff
        // In UDP, a checksum of 0 means none was sent. A computed 0 is therefore sent as 0xffff,
        // its equal ones' complement form, while TCP keeps 0.
        return if (proto == PROTO_UDP && result == 0) 0xffff else result
    }
}
