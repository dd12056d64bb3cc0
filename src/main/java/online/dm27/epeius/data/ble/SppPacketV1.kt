package online.dm27.epeius.data.ble

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import online.dm27.epeius.data.crypto.XiaomiCrypto
import org.bouncycastle.crypto.InvalidCipherTextException

/** Single parsed SPP packet. */
data class SppPacketV1(
    val channel: Int,
    val flag: Boolean,
    val needsResponse: Boolean,
    val opCode: Int,
    val frameSerial: Int,
    val dataType: Int,
    val payload: ByteArray,
) {
    companion object {
        // SPP Packet layout
        val PACKET_PREAMBLE = byteArrayOf(0xBA.toByte(), 0xDC.toByte(), 0xFE.toByte())
        val PACKET_EPILOGUE = byteArrayOf(0xEF.toByte())

        const val DATA_TYPE_PLAIN = 0
        const val DATA_TYPE_ENCRYPTED = 1
        const val DATA_TYPE_AUTH = 2

        const val OPCODE_READ = 0x00
        const val OPCODE_SEND = 0x02

        /**
         * Encode a complete SPP v1 packet.
         *
         * Header layout (10 bytes): preamble(3) + channel_flags(1) + flags(1) + length(2) + opCode(1) + frameSerial(1) + dataType(1)
         * Payload: data
         * Trailer: epilogue(1)
         *
         * For encrypted packets (dataType=1) on the proto channels (PROTO_RX=1, PROTO_TX=2),
         * the [payload] is encrypted using [sessionKeys] with nonce format
         * [encNonce + zero_int_le(4) + counter_int_le(4)] and prefixed with the counter as a short.
         * Other encrypted packets use a zero counter and get no prefix.
         */
        @Throws(InvalidCipherTextException::class)
        fun buildPacket(
            channel: Int,
            opCode: Int = OPCODE_SEND,
            frameSerial: Int,
            dataType: Int,
            payload: ByteArray,
            flag: Boolean = true,
            needsResponse: Boolean = false,
            sessionKeys: SessionKeys? = null,
            encryptionCounter: AtomicInteger? = null,
        ): ByteArray {
            val finalPayload = if (dataType == DATA_TYPE_ENCRYPTED &&
                (channel == CHANNEL_PROTO_TX ||
                    channel == CHANNEL_PROTO_RX)
            ) {
                // Encrypt the ENTIRE payload using AES/CCM
                val counter = encryptionCounter?.incrementAndGet() ?: 1

                val nonceBuf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                // Write encNonce, then 0 (Int), then counter (Int)
                val pktNonce =
                    nonceBuf
                        .put(sessionKeys!!.encNonce)
                        .putInt(0)
                        .putInt(counter)
                        .array()

                val ciphertext =
                    XiaomiCrypto.aes128CcmEncrypt(
                        sessionKeys.encKey,
                        pktNonce,
                        null, // no AAD
                        payload, // Always encrypt the full payload
                    )

                // Prepend short counter to the ciphertext (Short, not Int)
                ByteBuffer
                    .allocate(2 + ciphertext.size)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(counter.toShort())
                    .put(ciphertext)
                    .array()
            } else if (dataType == DATA_TYPE_ENCRYPTED) {
                // For non-proto channels (Fitness, etc), use a fixed zero counter
                val nonceBuf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                val pktNonce =
                    nonceBuf
                        .put(sessionKeys!!.encNonce)
                        .putInt(0)
                        .putInt(0) // Fixed counter
                        .array()

                XiaomiCrypto.aes128CcmEncrypt(
                    sessionKeys.encKey,
                    pktNonce,
                    null,
                    payload,
                )
            } else {
                payload
            }

            val totalLen = 3 + 1 + 1 + 2 + 1 + 1 + 1 + finalPayload.size + 1 // hdr + payload + trailer
            val buf = ByteBuffer.allocate(totalLen).order(ByteOrder.LITTLE_ENDIAN)

            // Header: preamble
            buf.put(PACKET_PREAMBLE)

            // Channel + flags
            val channelFlags = (channel and 0x0F).toByte()
            buf.put(channelFlags)

            // Bit flags
            val bitFlags =
                (
                    (if (flag) 0x80 else 0x00) or
                        (if (needsResponse) 0x40 else 0x00)
                ).toByte()
            buf.put(bitFlags)

            // Length: payload + 3 (opCode + frameSerial + dataType)
            buf.putShort((finalPayload.size + 3).toShort())

            // Command fields
            buf.put((opCode and 0xFF).toByte())
            buf.put((frameSerial and 0xFF).toByte())
            buf.put((dataType and 0xFF).toByte())

            // Payload
            buf.put(finalPayload)

            // Trailer
            buf.put(PACKET_EPILOGUE)

            return buf.array()
        }

        /**
         * Parse one SPP packet from the start of [buf].
         * Returns the packet (or null if incomplete or malformed) and the number of bytes to consume.
         */
        @Suppress("ReturnCount")
        fun parseOne(buf: ByteArray): Pair<SppPacketV1?, Int> {
            if (buf.size < 3 + 1 + 1 + 2 + 1 + 1 + 1 + 1) return Pair(null, 0)

            // Validate preamble at offset 0
            var idx = 0

            // Scan for preamble
            while (idx + 3 <= buf.size &&
                !(
                    buf[idx] == PACKET_PREAMBLE[0] &&
                        buf[idx + 1] == PACKET_PREAMBLE[1] &&
                        buf[idx + 2] == PACKET_PREAMBLE[2]
                )
            ) {
                idx++
            }
            if (idx > 0) return Pair(null, idx) // Skip garbage before preamble
            if (buf.size < 3 + 1 + 1 + 2 + 1 + 1 + 1 + 1) return Pair(null, 0) // Not enough for a packet yet

            val channel = buf[3].toInt() and 0x0F
            val bitFlags = buf[4].toInt() and 0xFF
            val flag = (bitFlags and 0x80) != 0
            val needsResponse = (bitFlags and 0x40) != 0
            val length =
                (buf[5].toInt() and 0xFF) or
                    ((buf[6].toInt() and 0xFF) shl 8)
            val payloadLen = length - 3

            if (payloadLen < 0) return Pair(null, 3) // Malformed, skip and scan for next preamble
            val totalPacketLen = 3 + 1 + 1 + 2 + 1 + 1 + 1 + payloadLen + 1
            if (buf.size < totalPacketLen) return Pair(null, 0) // Incomplete packet

            val opCode = buf[7].toInt() and 0xFF
            val frameSerial = buf[8].toInt() and 0xFF
            val dataType = buf[9].toInt() and 0xFF

            // Check trailer
            if (buf[totalPacketLen - 1] != PACKET_EPILOGUE[0]) return Pair(null, 3) // Bad trailer, skip 3 bytes scanning for next preamble
            val payload = buf.copyOfRange(10, 10 + payloadLen)

            val packet =
                SppPacketV1(
                    channel = channel,
                    flag = flag,
                    needsResponse = needsResponse,
                    opCode = opCode,
                    frameSerial = frameSerial,
                    dataType = dataType,
                    payload = payload,
                )

            return Pair(packet, totalPacketLen)
        }

        /** Channel constants. */
        const val CHANNEL_VERSION = 0
        const val CHANNEL_PROTO_RX = 1
        const val CHANNEL_PROTO_TX = 2
        const val CHANNEL_FITNESS = 3
        const val CHANNEL_VOICE = 4
        const val CHANNEL_MASS = 5
        const val CHANNEL_OTA = 7
    }

    /**
     * Decrypt the payload of this packet using [sessionKeys].
     *
     * Encrypted payloads have the format [short: counter][encrypted_data...]; the counter
     * is part of the nonce. If the payload cannot be decrypted and authenticated, an empty
     * array is returned.
     */
    fun getDecryptedPayload(sessionKeys: SessionKeys?): ByteArray {
        if (dataType != DATA_TYPE_ENCRYPTED || sessionKeys == null) {
            return payload
        }

        // Too short to hold the counter and encrypted data
        if (payload.size < 6) return ByteArray(0)

        return try {
            val buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
            val counter = buf.short.toInt() and 0xFFFF
            val encrypted = payload.copyOfRange(2, payload.size)

            val pktNonce =
                ByteBuffer
                    .allocate(12)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(sessionKeys.decNonce)
                    .putInt(0)
                    .putInt(counter)
                    .array()
            XiaomiCrypto.aes128CcmDecrypt(sessionKeys.decKey, pktNonce, null, encrypted)
        } catch (e: Exception) {
            Log.w("SppPacketV1", "CCM Decrypt failed: ${e.message}")
            ByteArray(0)
        }
    }
}
