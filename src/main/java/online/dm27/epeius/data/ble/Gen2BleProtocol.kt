/*
 * Encodes and decodes the frames exchanged over the GATT characteristics named here, and
 * AES-encrypts challenges. buildFrame lays out AA 55, a little-endian length, a little-endian
 * command, the payload and a little-endian CRC from calculateCrc16. parseFrame checks the magic
 * bytes and CRC of such a frame and returns its command and payload. encryptChallenge takes a key
 * that hexToBytes can produce from text. The object keeps only constants, so its functions share
 * no state.
 */
package online.dm27.epeius.data.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Gen2BleProtocol {
    
    val UUID_SERVICE_GEN2 = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb")
    val UUID_WRITE_GEN2 = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb")
    val UUID_NOTIFY_GEN2 = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb")
    /**
     * The standard Client Characteristic Configuration Descriptor, written to turn notifications
     * on.
     */
    val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val CMD_HANDSHAKE = 0x0001
    const val CMD_HANDSHAKE_RESP = 0x0002
    const val CMD_AUTH_REQUEST = 0x0010
    const val CMD_AUTH_RESPONSE = 0x0011
    const val CMD_AUTH_CHALLENGE = 0x0012
    const val CMD_AUTH_OK = 0x0013
    const val CMD_UPLOAD_INIT = 0x0200
    const val CMD_UPLOAD_CHUNK = 0x0201
    const val CMD_UPLOAD_FINISH = 0x0202
    const val CMD_APPLY_WATCHFACE = 0x0203

    const val HEADER_MAGIC_0 = 0xAA.toByte()
    const val HEADER_MAGIC_1 = 0x55.toByte()

    const val CHUNK_SIZE = 256

    /**
     * Reflected polynomial 0xA001, initial value 0xFFFF, no final XOR (the CRC-16/MODBUS
     * parameters). offset and length must lie within data.
     */
    fun calculateCrc16(data: ByteArray, offset: Int = 0, length: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in offset until offset + length) {
            crc = crc xor (data[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                crc = if (crc and 1 != 0) {
                    (crc ushr 1) xor 0xA001
                } else {
                    crc ushr 1
                }
            }
        }
        return crc and 0xFFFF
    }

    fun buildFrame(cmd: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        // The length field counts the command plus the payload, so an empty payload gives 2. It is
        // cut to 16 bits.
        val length = ((payload.size + 2) and 0xFFFF)
        val totalSize = 2 + 2 + 2 + payload.size + 2 // AA 55 (2) + len (2) + cmd (2) + payload + CRC (2)
        val buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
        
        buffer.put(HEADER_MAGIC_0)
        buffer.put(HEADER_MAGIC_1)
        buffer.putShort(length.toShort())
        buffer.putShort(cmd.toShort())
        buffer.put(payload)
        
        // The backing array already holds every byte written, and the CRC covers all but its last
        // two bytes.
        val crc = calculateCrc16(buffer.array(), 0, totalSize - 2)
        buffer.putShort(crc.toShort())
        
        return buffer.array()
    }

    fun parseFrame(data: ByteArray): Pair<Int, ByteArray>? {
        // 8 is 2 magic + 2 length + 2 command + 2 CRC bytes.
        if (data.size < 8) return null
        if (data[0] != HEADER_MAGIC_0 || data[1] != HEADER_MAGIC_1) return null

        // CRC is stored little-endian in the last two bytes
        val expectedCrc = ((data[data.size - 1].toInt() and 0xFF) shl 8) or (data[data.size - 2].toInt() and 0xFF)
        // Covers the same range buildFrame used, so a built frame passes this check.
        val calculatedCrc = calculateCrc16(data, 0, data.size - 2)
        if (expectedCrc != calculatedCrc) return null

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(2)
        val len = buffer.short.toInt() and 0xFFFF
        val cmd = buffer.short.toInt() and 0xFFFF
        
        // The payload size comes from the array size, not from len.
        val payload = ByteArray(data.size - 8)
        buffer.get(payload)
        
        return Pair(cmd, payload)
    }

    fun encryptChallenge(challenge: ByteArray, authKey: ByteArray): ByteArray {
        // copyOf cuts a longer key or zero-fills a shorter one, so AES always gets a 16-byte key.
        val key = if (authKey.size == 16) {
            authKey
        } else if (authKey.size > 16) {
            authKey.copyOf(16)
        } else {
            // Pad with zeros if shorter
            authKey.copyOf(16)
        }

        // NoPadding needs input in whole 16-byte blocks, hence the manual padding below.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(ByteArray(16)) // 16 zero bytes IV

        // Each pad byte holds the pad count: a 10-byte challenge gets six bytes of 6. A 16-byte
        // challenge gets no pad, so its output stays 16 bytes.
        val padded = if (challenge.size % 16 != 0) {
            val padLen = 16 - (challenge.size % 16)
            val padding = ByteArray(padLen) { padLen.toByte() }
            challenge + padding
        } else {
            challenge
        }

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        return cipher.doFinal(padded)
    }

    fun hexToBytes(hex: String): ByteArray {
        // Example: " AA:55 " becomes "AA55" and then bytes 0xAA, 0x55.
        val clean = hex.trim().replace(":", "").replace(" ", "").replace("-", "")
        val len = clean.length
        val data = ByteArray(len / 2)
        // An odd digit count makes the last clean[i + 1] read past the end and throw.
        for (i in 0 until len step 2) {
            data[i / 2] = ((Character.digit(clean[i], 16) shl 4) + Character.digit(clean[i + 1], 16)).toByte()
        }
        return data
    }
}
