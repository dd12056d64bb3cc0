/*
 * Answers DHCP DISCOVER and REQUEST messages carried in raw IPv4 packets with an OFFER or ACK that
 * always assigns the same client address. maybeBuildReply checks the IPv4, UDP and BOOTP layers
 * and scans the options for the message type. It then builds the DHCP payload, a UDP header whose
 * checksum covers a pseudo-header, and an IPv4 header with its own checksum, and joins the three.
 * Both checksums come from computeChecksum. The object holds only constant addresses, so calls
 * share no mutable state, and any packet it does not handle yields null.
 */
package online.dm27.epeius.data.ble

import android.util.Log

object DhcpResponder {
    private const val TAG = "DhcpResponder"

    /**
     * Used as the IP source, siaddr, router option and server identifier of every reply.
     */
    private val ROUTER_ADDR = byteArrayOf(10, 1, 10, 1)
    /**
     * Written as yiaddr, so every client is offered this one address.
     */
    private val CLIENT_ADDR = byteArrayOf(10, 1, 10, 2)
    private val BROADCAST_ADDR = byteArrayOf(255.toByte(), 255.toByte(), 255.toByte(), 255.toByte())
    /**
     * Two 4-byte addresses sent together as the value of option 6, so that option's length byte is
     * 8.
     */
    private val DNS_SERVERS = byteArrayOf(223.toByte(), 5, 5, 5, 119, 29, 29, 29)
    /**
     * Must sit at DHCP offset 236 in a request and is written at the same offset in the reply.
     */
    private val MAGIC_COOKIE = byteArrayOf(99, 130.toByte(), 83, 99)

    /**
     * Internet one's-complement checksum over big-endian 16-bit words. Example: words 0xFFFF and
     * 0x0001 sum to 0x10000, fold to 0x0001, and invert to 0xFFFE.
     */
    fun computeChecksum(buffer: ByteArray): Int {
        var sum = 0
        var i = 0
        while (i + 1 < buffer.size) {
            val word = ((buffer[i].toInt() and 0xFF) shl 8) or (buffer[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        // An odd trailing byte counts as the high byte of a word whose low byte is zero.
        if (i < buffer.size) {
            sum += (buffer[i].toInt() and 0xFF) shl 8
        }
        // Folds carries back into the low 16 bits until none remain.
        while (sum ushr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return sum.inv() and 0xFFFF
    }

    fun maybeBuildReply(networkPacket: ByteArray): ByteArray? {
        // 28 is the minimum 20-byte IPv4 header plus the 8-byte UDP header.
        if (networkPacket.size < 28) return null
        val verIhl = networkPacket[0].toInt() and 0xFF
        if (verIhl ushr 4 != 4) return null
        // IHL counts 32-bit words, so a first byte of 0x45 gives 20 bytes; options in the request
        // move the UDP offset.
        val ipHeaderLen = (verIhl and 15) * 4
        if (ipHeaderLen < 20 || networkPacket.size < ipHeaderLen + 8) return null
        // IP protocol 17 is UDP.
        if ((networkPacket[9].toInt() and 0xFF) != 17) return null

        val srcPort = ((networkPacket[ipHeaderLen].toInt() and 0xFF) shl 8) or (networkPacket[ipHeaderLen + 1].toInt() and 0xFF)
        val dstPort = ((networkPacket[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (networkPacket[ipHeaderLen + 3].toInt() and 0xFF)
        // Only client port 68 sending to server port 67 is handled.
        if (srcPort != 68 || dstPort != 67) return null

        val dhcpOffset = ipHeaderLen + 8
        // 240 is the 236 fixed BOOTP bytes plus the 4-byte cookie; options follow.
        if (networkPacket.size < dhcpOffset + 240) return null
        // op 1 is BOOTREQUEST.
        if ((networkPacket[dhcpOffset].toInt() and 0xFF) != 1) return null

        if (networkPacket[dhcpOffset + 236] != MAGIC_COOKIE[0] ||
            networkPacket[dhcpOffset + 237] != MAGIC_COOKIE[1] ||
            networkPacket[dhcpOffset + 238] != MAGIC_COOKIE[2] ||
            networkPacket[dhcpOffset + 239] != MAGIC_COOKIE[3]) return null

        var msgType: Int? = null
        var cur = dhcpOffset + 240
        // Walks tag-length-value options: pad (0) is one byte, end (255) stops, and a truncated
        // option stops the scan. If option 53 appears twice, the last one wins.
        while (cur < networkPacket.size) {
            val tag = networkPacket[cur].toInt() and 0xFF
            if (tag == 255) break
            if (tag == 0) {
                cur++
                continue
            }
            if (cur + 1 >= networkPacket.size) break
            val len = networkPacket[cur + 1].toInt() and 0xFF
            if (cur + 2 + len > networkPacket.size) break
            if (tag == 53 && len >= 1) {
                msgType = networkPacket[cur + 2].toInt() and 0xFF
            }
            cur += len + 2
        }

        // DISCOVER (1) becomes OFFER (2) and REQUEST (3) becomes ACK (5). Any other type, or no
        // option 53, returns null.
        val replyMsgType = when (msgType) {
            1 -> 2
            3 -> 5
            else -> {
                Log.d(TAG, "Unhandled DHCP message type: $msgType")
                return null
            }
        }

        Log.i(TAG, "Processing DHCP ${if (msgType == 1) "DISCOVER" else "REQUEST"} -> replying with ${if (replyMsgType == 2) "OFFER" else "ACK"}")

        // 278 fits the options below exactly: 240 + 3 + 6 + 6 + 10 + 6 + 6 + 1 = 278, so adding an
        // option means enlarging this buffer.
        val dhcpReplyBuf = ByteArray(278)
        // Copying the fixed fields keeps the request's htype, hlen, xid and chaddr in the reply.
        System.arraycopy(networkPacket, dhcpOffset, dhcpReplyBuf, 0, 236)
        
        // op 2 is BOOTREPLY; bytes 8 to 15 clear secs, flags and ciaddr.
        dhcpReplyBuf[0] = 2
        dhcpReplyBuf[8] = 0
        dhcpReplyBuf[9] = 0
        dhcpReplyBuf[10] = 0
        dhcpReplyBuf[11] = 0
        dhcpReplyBuf[12] = 0
        dhcpReplyBuf[13] = 0
        dhcpReplyBuf[14] = 0
        dhcpReplyBuf[15] = 0
        System.arraycopy(CLIENT_ADDR, 0, dhcpReplyBuf, 16, 4)
        System.arraycopy(ROUTER_ADDR, 0, dhcpReplyBuf, 20, 4)
        // giaddr is cleared.
        dhcpReplyBuf[24] = 0
        dhcpReplyBuf[25] = 0
        dhcpReplyBuf[26] = 0
        dhcpReplyBuf[27] = 0

        System.arraycopy(MAGIC_COOKIE, 0, dhcpReplyBuf, 236, 4)
        var optIdx = 240
        dhcpReplyBuf[optIdx++] = 53
        dhcpReplyBuf[optIdx++] = 1
        dhcpReplyBuf[optIdx++] = replyMsgType.toByte()
        // Option 1, subnet mask 255.255.255.0.
        dhcpReplyBuf[optIdx++] = 1
        dhcpReplyBuf[optIdx++] = 4
        dhcpReplyBuf[optIdx++] = 255.toByte()
        dhcpReplyBuf[optIdx++] = 255.toByte()
        dhcpReplyBuf[optIdx++] = 255.toByte()
        dhcpReplyBuf[optIdx++] = 0
        // Option 3, router.
        dhcpReplyBuf[optIdx++] = 3
        dhcpReplyBuf[optIdx++] = 4
        System.arraycopy(ROUTER_ADDR, 0, dhcpReplyBuf, optIdx, 4)
        optIdx += 4
        dhcpReplyBuf[optIdx++] = 6
        dhcpReplyBuf[optIdx++] = DNS_SERVERS.size.toByte()
        System.arraycopy(DNS_SERVERS, 0, dhcpReplyBuf, optIdx, DNS_SERVERS.size)
        optIdx += DNS_SERVERS.size
        // Option 51, lease time as 4 big-endian bytes: 14 * 256 + 16 = 3600 seconds.
        dhcpReplyBuf[optIdx++] = 51
        dhcpReplyBuf[optIdx++] = 4
        dhcpReplyBuf[optIdx++] = 0
        dhcpReplyBuf[optIdx++] = 0
        dhcpReplyBuf[optIdx++] = 14
        dhcpReplyBuf[optIdx++] = 16
        // Option 54, server identifier.
        dhcpReplyBuf[optIdx++] = 54
        dhcpReplyBuf[optIdx++] = 4
        System.arraycopy(ROUTER_ADDR, 0, dhcpReplyBuf, optIdx, 4)
        optIdx += 4
        dhcpReplyBuf[optIdx++] = 255.toByte()

        // Trims the buffer to the bytes written; with the current options this is all 278.
        val dhcpPayload = dhcpReplyBuf.copyOf(optIdx)

        // For a 278-byte payload, udpLen is 286. The header sends from port 67 to port 68, with
        // the checksum zero until computed.
        val udpLen = 8 + dhcpPayload.size
        val udpHeader = byteArrayOf(
            0, 67, 0, 68,
            (udpLen ushr 8 and 0xFF).toByte(), (udpLen and 0xFF).toByte(),
            0, 0
        )

        // The pseudo-header is source, destination, a zero byte, protocol 17 and the UDP length.
        // It is followed by the UDP header with zero checksum bytes, so the result can be patched
        // into bytes 6 and 7.
        val pseudo = ByteArray(12 + udpHeader.size + dhcpPayload.size)
        System.arraycopy(ROUTER_ADDR, 0, pseudo, 0, 4)
        System.arraycopy(BROADCAST_ADDR, 0, pseudo, 4, 4)
        pseudo[8] = 0
        pseudo[9] = 17
        pseudo[10] = (udpLen ushr 8 and 0xFF).toByte()
        pseudo[11] = (udpLen and 0xFF).toByte()
        System.arraycopy(udpHeader, 0, pseudo, 12, udpHeader.size)
        System.arraycopy(dhcpPayload, 0, pseudo, 12 + udpHeader.size, dhcpPayload.size)
        val udpChecksum = computeChecksum(pseudo)
        udpHeader[6] = (udpChecksum ushr 8 and 0xFF).toByte()
        udpHeader[7] = (udpChecksum and 0xFF).toByte()

        // 20 + 286 = 306 for the current payload.
        val totalIpLen = 20 + udpLen
        val ipHeader = ByteArray(20)
        // Version 4 with IHL 5 gives 0x45; identification and fragment fields stay zero.
        ipHeader[0] = (4 shl 4 or 5).toByte()
        ipHeader[1] = 0
        ipHeader[2] = (totalIpLen ushr 8 and 0xFF).toByte()
        ipHeader[3] = (totalIpLen and 0xFF).toByte()
        ipHeader[4] = 0
        ipHeader[5] = 0
        ipHeader[6] = 0
        ipHeader[7] = 0
        ipHeader[8] = 64
        ipHeader[9] = 17
        ipHeader[10] = 0
        ipHeader[11] = 0
        System.arraycopy(ROUTER_ADDR, 0, ipHeader, 12, 4)
        System.arraycopy(BROADCAST_ADDR, 0, ipHeader, 16, 4)
        // The header checksum is computed while bytes 10 and 11 are still zero.
        val ipChecksum = computeChecksum(ipHeader)
        ipHeader[10] = (ipChecksum ushr 8 and 0xFF).toByte()
        ipHeader[11] = (ipChecksum and 0xFF).toByte()

        val fullPacket = ByteArray(20 + udpHeader.size + dhcpPayload.size)
        System.arraycopy(ipHeader, 0, fullPacket, 0, 20)
        System.arraycopy(udpHeader, 0, fullPacket, 20, udpHeader.size)
        System.arraycopy(dhcpPayload, 0, fullPacket, 20 + udpHeader.size, dhcpPayload.size)
        return fullPacket
    }
}
