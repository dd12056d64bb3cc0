/*
 * Splits a byte stream into frames and builds frames from packets: each frame is an 8-byte
 * little-endian header (magic, type/flag byte, sequence, payload length, CRC-16/ARC of the
 * payload) followed by the payload. parseOne returns a packet with the bytes it used, or null with
 * how many bytes to drop, where 0 means wait for more data.
 */
package online.dm27.epeius.data.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import online.dm27.epeius.data.crypto.XiaomiCrypto

data class L1Packet(
    val pktType: PktType,
    val frx: Boolean,
    val seq: Int,
    val length: Int,
    val crc: Int,
    val payload: ByteArray,
) {
    fun encode(): ByteArray {
        // Type code goes in the low nibble and frx in bit 0x10, so code 2 with frx gives 0x12.
        val typeFrx = pktType.code and 0x0F or (if (frx) 0x10 else 0x00)
        val calcCrc = XiaomiCrypto.crc16Arc(payload)
        val buf = ByteBuffer.allocate(L1_HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(L1_MAGIC.toShort())
        buf.put(typeFrx.toByte())
        buf.put((seq and 0xFF).toByte())
        buf.putShort(payload.size.toShort())
        // Length and CRC are worked out from the payload, not taken from the stored fields.
        buf.putShort(calcCrc.toShort())
        buf.put(payload)
        return buf.array()
    }

    companion object {
        // Little-endian frame marker (0xA5 0xA5) and fixed header length
        private const val L1_MAGIC = 0xA5A5
        private const val L1_HEADER_SIZE = 8

        fun parseOne(buf: ByteArray): Pair<L1Packet?, Int> {
            if (buf.size < L1_HEADER_SIZE) return null to 0

            var idx = 0
            while (idx + L1_HEADER_SIZE <= buf.size) {
                val candidate = (buf[idx].toInt() and 0xFF) or ((buf[idx + 1].toInt() and 0xFF) shl 8)
                if (candidate == L1_MAGIC) break
                idx++
            }
            // Drops bytes before the magic, or all but the last 7 if no magic is found.
            if (idx > 0) return null to idx

            val typeFrx = buf[2].toInt() and 0xFF
            val seq = buf[3].toInt() and 0xFF
            val length = (buf[4].toInt() and 0xFF) or ((buf[5].toInt() and 0xFF) shl 8)
            val crc = (buf[6].toInt() and 0xFF) or ((buf[7].toInt() and 0xFF) shl 8)

            val totalLen = L1_HEADER_SIZE + length
            // Frame not fully received yet, so nothing is dropped.
            if (buf.size < totalLen) return null to 0

            val payload = buf.copyOfRange(L1_HEADER_SIZE, totalLen)
            val calcCrc = XiaomiCrypto.crc16Arc(payload)
            if (calcCrc != crc) return null to 2 // CRC mismatch — drop the magic bytes and resync

            val pkt = L1Packet(
                pktType = PktType.fromCode(typeFrx),
                frx = (typeFrx and 0x10) != 0,
                seq = seq,
                length = length,
                crc = crc,
                payload = payload,
            )
            return pkt to totalLen
        }
    }
}
