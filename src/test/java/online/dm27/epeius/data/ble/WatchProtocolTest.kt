/*
 * Checks MiWearProtocol's framing, crypto and payload codecs without a watch. Packets are built
 * with the writers, parsed back, and compared field by field or byte by byte. The encryption tests
 * pair a fixed SessionKeys set with its mirror, so a frame sealed by one side must open on the
 * other. Each parseOne returns a packet or null, plus the number of bytes consumed. The
 * broken-input cases fix how many bytes a reader drops to resync. The DHCP case builds a raw
 * IPv4/UDP request by hand and checks the reply's checksums and options.
 */
package online.dm27.epeius.data.ble

import online.dm27.epeius.data.crypto.XiaomiCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32

// Robolectric, because the DHCP replies and a failed CCM decrypt log through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class WatchProtocolTest {
    // The handshake packets that MiWearBleManager sends over SPP.
    private val hello = XiaomiCrypto.hexToBytes("badcfe00c00300000000ef")
    private val sessionConfig = XiaomiCrypto.hexToBytes("a5a5020016001d4d0101030001000002020000fc03020020000402001027")

    /**
     * Every field is filled with distinct bytes, so using a key or nonce from the wrong direction
     * cannot decrypt by accident.
     */
    private val keys = SessionKeys(
        ByteArray(16) { 1 }, ByteArray(16) { 2 }, ByteArray(16) { 3 },
        ByteArray(16) { (it + 10).toByte() }, ByteArray(16) { (it + 40).toByte() },
        byteArrayOf(5, 6, 7, 8), byteArrayOf(9, 10, 11, 12)
    )
    // The watch's view of the same session: what the app encrypts, the watch decrypts, and back.
    private val watchKeys = keys.copy(decKey = keys.encKey, encKey = keys.decKey, decNonce = keys.encNonce, encNonce = keys.decNonce)

    private val wp = MiWearProtocol

    @Test
    fun l1SessionConfigParsesReencodesAndBrokenInputResyncs() {
        // The whole packet is consumed and re-encodes byte for byte, so encode keeps seq, length
        // and CRC exactly as read.
        val (pkt, used) = L1Packet.parseOne(sessionConfig)
        assertEquals(sessionConfig.size, used)
        assertEquals(PktType.SESSION_CONFIG, pkt!!.pktType)
        assertEquals(0, pkt.seq)
        assertEquals(22, pkt.length)
        assertEquals(0x4D1D, pkt.crc)
        assertArrayEquals(sessionConfig, pkt.encode())

        // Three junk bytes ahead of a packet give null with 3 consumed. A packet cut to 20 bytes
        // consumes nothing, so its bytes stay for more data.
        assertEquals(null to 3, L1Packet.parseOne(byteArrayOf(1, 2, 3) + sessionConfig))
        assertEquals(null to 0, L1Packet.parseOne(sessionConfig.copyOf(20)))
        // An empty ACK encodes to 8 bytes, so byte 10 lies in the 22-byte payload. Changing it
        // makes the packet invalid, and the reader drops just 2 bytes before searching again.
        assertEquals(null to 2, L1Packet.parseOne(sessionConfig.copyOf().also { it[10] = 9 }))
        assertArrayEquals(
            XiaomiCrypto.hexToBytes("a5a5010700000000"),
            L1Packet(PktType.ACK, false, 7, 0, 0, ByteArray(0)).encode()
        )
        assertEquals(PktType.DATA, PktType.fromCode(0x13))
    }

    @Test
    fun sppV1HelloRoundTripsAndEncryptedPacketsOpenOnTheOtherSide() {
        val (pkt, used) = SppPacketV1.parseOne(hello)
        assertEquals(hello.size, used)
        assertEquals(listOf(0, 0, 0, 0), listOf(pkt!!.channel, pkt.opCode, pkt.frameSerial, pkt.dataType))
        assertTrue(pkt.flag && pkt.needsResponse && pkt.payload.isEmpty())
        // The hello is a READ with an empty payload, both boolean flags set, and zeros for
        // channel, serial and data type.
        assertArrayEquals(hello, SppPacketV1.buildPacket(0, SppPacketV1.OPCODE_READ, 0, 0, ByteArray(0), true, true))
        // A damaged hello drops 3 bytes, and a two-byte junk prefix drops 2.
        assertEquals(null to 3, SppPacketV1.parseOne(hello.copyOf().also { it[10] = 0 }))
        assertEquals(null to 2, SppPacketV1.parseOne(byteArrayOf(7, 7) + hello))

        val payload = wp.buildGetDeviceStatus()
        val counter = AtomicInteger(0)
        val sealed = SppPacketV1.buildPacket(
            SppPacketV1.CHANNEL_PROTO_TX, SppPacketV1.OPCODE_SEND, 4, SppPacketV1.DATA_TYPE_ENCRYPTED,
            payload, sessionKeys = keys, encryptionCounter = counter
        )
        val received = SppPacketV1.parseOne(sealed).first!!
        // Sealing one packet advances the shared counter from 0 to 1.
        assertEquals(1, counter.get())
        assertArrayEquals(payload, received.getDecryptedPayload(watchKeys))
        val tampered = received.copy(payload = received.payload.copyOf().also { it[3] = (it[3] + 1).toByte() })
        // Changing one ciphertext byte fails authentication, which comes back as an empty array
        // rather than an exception.
        assertEquals(0, tampered.getDecryptedPayload(watchKeys).size)
    }

    @Test
    fun l2EncryptedFrameOpensWithTheSwappedKeys() {
        val payload = wp.buildGetInstalledWatchfaces()
        val frame = wp.buildL2Frame(9, Channel.PB, OpCode.ENCRYPTED, payload, keys)
        val l1 = L1Packet.parseOne(frame).first!!
        assertEquals(PktType.DATA, l1.pktType)
        assertEquals(9, l1.seq)
        // Past the first two bytes, the body differs from the clear payload, so it really is
        // encrypted.
        assertFalse(l1.payload.copyOfRange(2, l1.payload.size).contentEquals(payload))
        val (channel, opcode, clear) = wp.decryptL2Payload(l1.payload, watchKeys, isIncoming = true)
        assertEquals(Channel.PB to OpCode.ENCRYPTED, channel to opcode)
        assertArrayEquals(payload, clear)
        // The sender can also open its own frame by passing isIncoming = false with its own keys.
        assertArrayEquals(payload, wp.decryptL2Payload(l1.payload, keys, isIncoming = false).third)

        val reply = wp.buildL2Frame(3, Channel.PB, OpCode.ENCRYPTED, payload, watchKeys)
        // In the reverse direction, a frame sealed with the watch keys opens with the app keys and
        // the default direction.
        assertArrayEquals(payload, wp.decryptL2Payload(L1Packet.parseOne(reply).first!!.payload, keys).third)
    }

    @Test
    fun parsersReadRepliesBuiltWithTheWriters() {
        // Fields 1 and 2 are the packet type and id, which the header assertion reads back as 4
        // and 0. Field 6 nests the face list.
        val faces = wp.writeFieldVarint(1, 4) + wp.writeFieldVarint(2, 0) + wp.writeFieldMessage(
            6, wp.writeFieldMessage(
                1, wp.writeFieldMessage(
                    1, wp.writeFieldString(1, "face1") + wp.writeFieldString(2, "Первый") +
                        wp.writeFieldVarint(3, 1) + wp.writeFieldVarint(4, 0) + wp.writeFieldVarint(5, 7)
                ) + wp.writeFieldMessage(1, wp.writeFieldString(1, "face2"))
            )
        )
        val header = wp.parseWearPacketHeader(faces)!!
        assertEquals(4 to 0, header.type to header.id)
        // face1 writes 0 for field 4 and gets false. face2 carries only an id, so its name falls
        // back to the id and it gets false, true and 0. An absent field 4 therefore reads as true.
        assertEquals(
            listOf(
                MiWearProtocol.ParsedInstalledFace("face1", "Первый", true, false, 7),
                MiWearProtocol.ParsedInstalledFace("face2", "face2", false, true, 0)
            ),
            wp.parseInstalledWatchfacesFromWearPacket(faces)
        )

        val status = wp.writeFieldVarint(1, 2) + wp.writeFieldVarint(2, 1) + wp.writeFieldMessage(
            4, wp.writeFieldMessage(
                2, wp.writeFieldMessage(1, wp.writeFieldVarint(1, 85) + wp.writeFieldVarint(2, 1)) +
                    wp.writeFieldMessage(2, wp.writeFieldVarint(2, 31))
            )
        )
        // Percent 85 and charging flag 1 sit in one nested message, and temperature 31 in a
        // sibling under the same parent.
        val battery = wp.parseBatteryFromWearPacket(status)!!
        assertEquals(listOf<Any?>(85, true, 31), listOf(battery.percent, battery.isCharging, battery.temperatureC))

        fun storage(used: Long, total: Long) = wp.parseStorageFromWearPacket(
            wp.writeFieldVarint(1, 2) + wp.writeFieldVarint(2, 62) + wp.writeFieldMessage(
                4, wp.writeFieldMessage(44, wp.writeFieldVarint(1, used) + wp.writeFieldVarint(2, total))
            )
        )!!
        // The expected units follow the magnitude. 1_024_000 reads as KiB: 1_024_000 / 1024 = 1000
        // MB, with 256_000 of it 25% used. 1000 reads as MB, leaving 1000 - 250 = 750 MB free.
        // 1_048_576_000 is kept as bytes.
        val kib = storage(256_000, 1_024_000)
        assertEquals(1000.0, kib.totalMb, 0.0)
        assertEquals(25, kib.percentUsed)
        assertEquals(750.0, storage(250, 1000).freeMb, 0.0)
        assertEquals(1_048_576_000L, storage(0, 1_048_576_000).totalBytes)

        val nonce = ByteArray(16) { it.toByte() }
        val sign = ByteArray(32) { (100 + it).toByte() }
        val verify = wp.writeFieldVarint(1, 1) + wp.writeFieldVarint(2, 26) + wp.writeFieldMessage(
            3, wp.writeFieldMessage(31, wp.writeFieldBytes(1, nonce) + wp.writeFieldBytes(2, sign))
        )
        val (gotNonce, gotSign) = wp.parseDeviceVerify(verify)!!
        assertArrayEquals(nonce, gotNonce)
        assertArrayEquals(sign, gotSign)
        // Matching the header is not enough: the step-1 request shares type 1 and id 26, yet
        // parseDeviceVerify returns null for it.
        assertNull(wp.parseDeviceVerify(wp.buildAuthStep1(nonce)))
        assertEquals(1 to 26, wp.parseWearPacketHeader(wp.buildAuthStep1(nonce))!!.let { it.type to it.id })

        val massReply = wp.writeFieldVarint(1, 22) + wp.writeFieldVarint(2, 0) + wp.writeFieldMessage(
            24, wp.writeFieldMessage(1, wp.writeFieldVarint(1, 0) + wp.writeFieldVarint(4, 1000) + wp.writeFieldVarint(5, 2048))
        )
        // The reply's fields 5 and 4 come back in that order, 2048 then 1000. A bare header yields
        // the defaults 16384 and 0.
        assertEquals(MiWearProtocol.MassPrepareInfo(2048, 1000), wp.parseMassPrepareResponse(massReply))
        assertEquals(MiWearProtocol.MassPrepareInfo(16384, 0), wp.parseMassPrepareResponse(wp.writeFieldVarint(1, 22)))
    }

    @Test
    fun massPayloadCarriesMd5LengthRemainderAndCrc32() {
        val file = ByteArray(1000) { (it * 31).toByte() }
        val payload = wp.buildMassPayload(file, 100)
        // With offset 100 the payload holds 2 leading bytes, a 16-byte MD5, a 4-byte length, the
        // remaining 900 file bytes and a 4-byte CRC32: 926 bytes in all.
        assertEquals(2 + 16 + 4 + 900 + 4, payload.size)
        assertArrayEquals(byteArrayOf(0x00, 0x10), payload.copyOf(2))
        // The MD5 and the length at 18 cover the whole 1000-byte file, not just the part sent.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(file), payload.copyOfRange(2, 18))
        val le = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(1000, le.getInt(18))
        assertArrayEquals(file.copyOfRange(100, 1000), payload.copyOfRange(22, 922))
        // The CRC32 covers bytes 0 to 921, everything before it, and is stored little-endian.
        val crc = CRC32().apply { update(payload, 0, 922) }.value
        assertEquals(crc.toInt(), le.getInt(922))
        // Without an offset the whole file is carried, making 1026 bytes.
        assertEquals(2 + 16 + 4 + 1000 + 4, wp.buildMassPayload(file).size)
    }

    @Test
    fun dhcpDiscoverGetsOfferAndRequestGetsAck() {
        // Builds a minimal request. 0x45 is IPv4 with a 20-byte header, and protocol 17 is UDP.
        // Ports 68 to 67 are the DHCP client and server ports. Op 1, htype 1 and hlen 6 mark an
        // Ethernet client request.
        fun request(type: Int, proto: Int = 17): ByteArray {
            val p = ByteArray(20 + 8 + 240 + 4)
            p[0] = 0x45; p[9] = proto.toByte()
            p[21] = 68; p[23] = 67
            p[28] = 1; p[29] = 1; p[30] = 6
            for (i in 0 until 4) p[32 + i] = (0xA0 + i).toByte() // xid
            for (i in 0 until 6) p[56 + i] = (0x10 + i).toByte() // chaddr
            // The magic cookie at 264 (28 + 236) opens the options. Option 53 with length 1 holds
            // the message type, and 255 ends the list.
            byteArrayOf(99, 130.toByte(), 83, 99).copyInto(p, 264)
            byteArrayOf(53, 1, type.toByte(), 255.toByte()).copyInto(p, 268)
            return p
        }
        // A DISCOVER (type 1) gets a 306-byte reply: 20 IP bytes, 8 UDP bytes and 278 DHCP bytes.
        val offer = DhcpResponder.maybeBuildReply(request(1))!!
        assertEquals(306, offer.size)
        // Summing a header that already holds its ones' complement checksum gives 0, which
        // verifies it.
        assertEquals(0, DhcpResponder.computeChecksum(offer.copyOf(20)))
        val udp = offer.copyOfRange(20, offer.size)
        // The UDP pseudo-header is the IP source and destination (bytes 12..19), a zero byte,
        // protocol 17 and the UDP length, followed by the UDP segment.
        val pseudo = offer.copyOfRange(12, 20) + byteArrayOf(0, 17, udp[4], udp[5]) + udp
        assertEquals(0, DhcpResponder.computeChecksum(pseudo))
        val dhcp = offer.copyOfRange(28, offer.size)
        // Op 2 marks a reply. xid and the client hardware address are echoed from the request, and
        // yiaddr sits at DHCP bytes 16..19.
        assertEquals(2, dhcp[0].toInt())
        assertArrayEquals(request(1).copyOfRange(32, 36), dhcp.copyOfRange(4, 8))
        assertArrayEquals(request(1).copyOfRange(56, 62), dhcp.copyOfRange(28, 34))
        assertArrayEquals(byteArrayOf(10, 1, 10, 2), dhcp.copyOfRange(16, 20))

        fun option(reply: ByteArray, tag: Int): ByteArray {
            // Options start after the 236-byte fixed part and the 4-byte cookie. Each option is a
            // tag, a length, then that many bytes.
            var i = 28 + 240
            while (reply[i].toInt() and 0xFF != tag) i += 2 + reply[i + 1]
            return reply.copyOfRange(i + 2, i + 2 + reply[i + 1])
        }
        // Type 2 is OFFER and option 51 is a 3600-second lease. A REQUEST (type 3) gets an ACK
        // (type 5).
        assertArrayEquals(byteArrayOf(2), option(offer, 53))
        assertEquals(3600, ByteBuffer.wrap(option(offer, 51)).int)
        assertArrayEquals(byteArrayOf(5), option(DhcpResponder.maybeBuildReply(request(3))!!, 53))
        // Message type 8 and a non-UDP packet (protocol 6) both get no reply.
        assertNull(DhcpResponder.maybeBuildReply(request(8)))
        assertNull(DhcpResponder.maybeBuildReply(request(1, proto = 6)))
    }
}
