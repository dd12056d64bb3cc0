/*
 * Builds and parses the byte formats used to talk to the band over BLE: the outer frame that
 * carries a channel and opcode byte, the authentication messages, WearPacket protobuf requests,
 * and parsers that pull typed results out of the band's protobuf replies. Outgoing data starts in
 * a builder (buildSetCurrentTime, buildGetStorageInfo and the others), whose bytes are wrapped by
 * buildL2Frame, which encrypts them with the session keys when the opcode is ENCRYPTED. Incoming
 * bodies go through decryptL2Payload and then parseWearPacketHeader or one of the
 * parse…FromWearPacket methods. All protobuf work is done by hand with a small varint/tag writer
 * and the parseProtoFields reader, with no generated classes. The object holds no state of its
 * own; session keys are passed in on each call, and a watchface archive can be rewritten with a
 * new id before it is sent.
 */
package online.dm27.epeius.data.ble

import online.dm27.epeius.data.crypto.XiaomiCrypto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * MiWear BLE protocol: L2 framing, authentication packets and
 * WearPacket protobuf builders and parsers.
 */
object MiWearProtocol {

    // ──────────────────────────────────────────────────────────────
    // L2 Frame builder
    // ──────────────────────────────────────────────────────────────
    /**
     * Builds a full L1 packet containing L2 protocol data.
     */
    fun buildL2Frame(
        seq: Int,
        channel: Channel,
        opcode: OpCode,
        payload: ByteArray,
        sessionKeys: SessionKeys?
    ): ByteArray {
        // Only the ENCRYPTED opcode transforms the payload; every other opcode sends the payload
        // bytes as given. requireNotNull throws IllegalArgumentException with this message when no
        // keys are supplied for an encrypted frame.
        val l2Data = if (opcode == OpCode.ENCRYPTED) {
            requireNotNull(sessionKeys) { "SessionKeys required for ENCRYPTED opcode" }
            XiaomiCrypto.aes128CtrCrypt(sessionKeys.encKey, sessionKeys.encKey, payload)
        } else {
            payload
        }
        // The L2 body is one channel byte, one opcode byte, then the payload. Only the payload is
        // encrypted, so the two header bytes stay readable to the receiver.
        val body = byteArrayOf(channel.code.toByte(), opcode.code.toByte()) + l2Data
        // The length field and the crc16Arc checksum are both taken over the finished body, that
        // is the two header bytes plus the possibly encrypted payload. Any change to the body
        // after this point would make the checksum stale.
        val packet = L1Packet(
            PktType.DATA,
            false,
            seq,
            body.size,
            XiaomiCrypto.crc16Arc(body),
            body
        )
        return packet.encode()
    }

    // ──────────────────────────────────────────────────────────────
    // Decryption
    // ──────────────────────────────────────────────────────────────
    fun decryptL2Payload(
        body: ByteArray,
        sessionKeys: SessionKeys?,
        isIncoming: Boolean = true
    ): Triple<Channel, OpCode, ByteArray> {
        // A body needs at least the channel and opcode bytes. An empty payload after them is
        // allowed and yields an empty array.
        if (body.size < 2) throw IllegalArgumentException("L2 body too short")
        // The and 0xFF turns the signed Kotlin byte into 0..255 before the code lookup, so 0x80
        // becomes 128 rather than -128.
        val channel = Channel.fromCode(body[0].toInt() and 0xFF)
        val opcode = OpCode.fromCode(body[1].toInt() and 0xFF)
        val l2Payload = body.copyOfRange(2, body.size)

        return if (opcode == OpCode.ENCRYPTED) {
            val keys = requireNotNull(sessionKeys) { "Session keys required for encrypted payload" }
            // Incoming data is decrypted with decKey and outgoing data, for example a frame built
            // here and read back, with encKey, mirroring the key that buildL2Frame uses.
            val key = if (isIncoming) keys.decKey else keys.encKey
            val decrypted = XiaomiCrypto.aes128CtrCrypt(key, key, l2Payload)
            Triple(channel, opcode, decrypted)
        } else {
            Triple(channel, opcode, l2Payload)
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Protobuf Utilities
    // ──────────────────────────────────────────────────────────────

    private fun writeVarint(value: Long): ByteArray {
        // Encodes a protobuf base-128 varint with the least significant 7 bits first and the high
        // bit set on every byte except the last. For example, 300 becomes 0xAC 0x02.
        val out = ByteArrayOutputStream()
        var v = value
        // The loop tests the bits above the low seven and shifts with ushr, so negative values are
        // written as their unsigned 64-bit form and take ten bytes instead of looping forever.
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7FL) or 0x80L).toInt())
            v = v ushr 7
        }
        out.write((v and 0x7FL).toInt())
        return out.toByteArray()
    }

    /**
     * A protobuf key is the field number shifted left by three with the wire type in the low bits.
     * Field 30 with wire type 2 gives 242, written as 0xF2 0x01. Only the low three bits of
     * wireType are kept.
     */
    private fun writeTag(fieldNum: Int, wireType: Int): ByteArray =
        writeVarint(((fieldNum shl 3) or (wireType and 0x07)).toLong())

    // field: varint (wire type 0)
    fun writeFieldVarint(fieldNum: Int, value: Long): ByteArray =
        writeTag(fieldNum, 0) + writeVarint(value)

    // field: length-delimited bytes (wire type 2)
    fun writeFieldBytes(fieldNum: Int, bytes: ByteArray): ByteArray =
        writeTag(fieldNum, 2) + writeVarint(bytes.size.toLong()) + bytes

    // field: string (wire type 2)
    fun writeFieldString(fieldNum: Int, str: String): ByteArray =
        writeFieldBytes(fieldNum, str.toByteArray())

    // field: embedded message (wire type 2)
    fun writeFieldMessage(fieldNum: Int, msgBytes: ByteArray): ByteArray =
        writeFieldBytes(fieldNum, msgBytes)

    // Compute sint32 zigzag varint
    fun writeFieldSint32(fieldNum: Int, value: Int): ByteArray {
        // Zigzag maps signed to unsigned, so 0→0, -1→1, 1→2 and -2→3. The mask keeps the result as
        // a 32-bit unsigned value before it is widened to a varint. A time zone offset of 12 slots
        // is sent as 24.
        val zigzag = (value.shl(1) xor (value shr 31)).toLong() and 0xFFFFFFFFL
        return writeFieldVarint(fieldNum, zigzag)
    }

    // ──────────────────────────────────────────────────────────────
    // CompanionDevice (phone identity sent during auth step 2)
    // ──────────────────────────────────────────────────────────────
    fun buildCompanionDevice(
        phoneModel: String = android.os.Build.MODEL,
        apiLevel: Float = android.os.Build.VERSION.SDK_INT.toFloat(),
        region: String = Locale.getDefault().language.take(2).uppercase().ifEmpty { "RU" }
    ): ByteArray {
        // The fields are written in ascending order 1 to 5. Field 4 is always written as the fixed
        // value 224. The region default is the first two letters of the locale language in upper
        // case, for example "en" becomes "EN", with "RU" used only when the language is empty.
        val out = ByteArrayOutputStream()
        out.write(writeFieldVarint(1, 0L)) // field 1: 0
        // Field 2 uses wire type 5, a fixed 32-bit value, so after the tag come exactly four
        // little-endian float bytes and no length prefix.
        out.write(writeTag(2, 5))           // field 2: float (API level)
        val floatBytes = java.nio.ByteBuffer.allocate(4)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putFloat(apiLevel)
            .array()
        out.write(floatBytes)               // f32 LE (4 bytes)
        out.write(writeFieldString(3, phoneModel)) // field 3: phoneModel string
        out.write(writeFieldVarint(4, 224L)) // field 4: unknown value
        out.write(writeFieldString(5, region))     // field 5: region string
        return out.toByteArray()
    }

    // ──────────────────────────────────────────────────────────────
    // Auth Packets
    // ──────────────────────────────────────────────────────────────

    // AuthStep1 = {
    //   1: 1,
    //   2: 26,
    //   3: { 30: { 1: phoneNonce, 2: deviceId (optional) } }
    // }
    fun buildAuthStep1(phoneNonce: ByteArray, deviceId: String? = null): ByteArray {
        // The device id is added as field 2 only when it is non-null and not blank. Otherwise the
        // inner message carries the phone nonce alone.
        var innerMsg = writeFieldBytes(1, phoneNonce)
        if (deviceId != null && deviceId.isNotBlank()) {
            innerMsg += writeFieldString(2, deviceId)
        }
        val verifySteps = writeFieldMessage(30, innerMsg)
        
        // The outer message is {1: 1, 2: 26, 3: {30: inner}}. Step 2 uses the same outer layout
        // with 27 and field 32.
        return writeFieldVarint(1, 0x01L) +
               writeFieldVarint(2, 0x1AL) + // Mode 26
               writeFieldMessage(3, verifySteps)
    }

    // AuthStep2 = {
    //   1: 1,
    //   2: 27,
    //   3: { 32: { 1: hmac(32), 2: encrypted companion device } }
    // }
    fun buildAuthStep2(
        phoneNonce: ByteArray,
        watchNonce: ByteArray,
        sessionKeys: SessionKeys,
        phoneModel: String = android.os.Build.MODEL
    ): ByteArray {
        // The HMAC input is the phone nonce followed by the watch nonce. Swapping the order gives
        // a different digest, so the nonces must be passed in this order.
        val hmac = XiaomiCrypto.hmacSha256(sessionKeys.encKey, phoneNonce + watchNonce)
        val companionDevice = buildCompanionDevice(phoneModel = phoneModel)
        
        // Encrypt companion device with AES-CCM
        val packetNonce = java.nio.ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(sessionKeys.encNonce).putInt(0).putInt(0).array()
        // The CCM nonce is a 12-byte little-endian buffer made of encNonce followed by two zero
        // ints. The two putInt calls fill 8 bytes, so a ByteBuffer overflow exception is thrown if
        // encNonce is longer than 4 bytes. The companion device message is encrypted with no
        // associated data.
        val encryptedDeviceInfo = XiaomiCrypto.aes128CcmEncrypt(sessionKeys.encKey, packetNonce, null, companionDevice)
        
        // The confirm message carries the HMAC as field 1 and the encrypted companion device as
        // field 2, and it is nested under field 32.
        val confirmMsg = writeFieldBytes(1, hmac) +
                         writeFieldBytes(2, encryptedDeviceInfo)
        
        val verifySteps = writeFieldMessage(32, confirmMsg)
        
        return writeFieldVarint(1, 0x01L) +
               writeFieldVarint(2, 0x1BL) + // Mode 27
               writeFieldMessage(3, verifySteps)
    }

    // ──────────────────────────────────────────────────────────────
    // WearPacket builders
    //
    // WearPacket structure:
    //   field 1 : varint = type
    //   field 2 : varint = id
    //   field N : message carrying the command payload
    // ──────────────────────────────────────────────────────────────

    /**
     * Announces a watchface install: { 1: id, 2: size, 3: 65536 } wrapped twice in field 6.
     */
    fun buildPrepareWatchfaceInstall(watchfaceId: String, size: Int): ByteArray {
        // The install announcement is nested twice under field 6: an outer field 6 of the
        // WearPacket holds an inner field 6 holding {1: id, 2: size, 3: 65536}. The packet header
        // is type 4, id 4.
        val prepareInfo = writeFieldString(1, watchfaceId) +
                          writeFieldVarint(2, size.toLong()) +
                          writeFieldVarint(3, 65536L)
        val watchFace = writeFieldMessage(6, prepareInfo)
        return writeFieldVarint(1, 0x04) +
               writeFieldVarint(2, 0x04) +
               writeFieldMessage(6, watchFace)
    }

    /**
     * Prepares a mass transfer: { 1: 16, 2: md5, 3: size } inside field 24.
     */
    fun buildMassPrepare(md5: ByteArray, size: Int): ByteArray {
        // The prepare request goes inside field 1 of the mass message, and the mass message goes
        // under WearPacket field 24 with header type 22, id 0. The cancel request uses field 3 of
        // the same mass message.
        val prepareRequest = writeFieldVarint(1, 0x10) +
                             writeFieldBytes(2, md5) +
                             writeFieldVarint(3, size.toLong())
        val mass = writeFieldMessage(1, prepareRequest)
        return writeFieldVarint(1, 0x16) + // type 22
               writeFieldVarint(2, 0x00) +
               writeFieldMessage(24, mass)
    }

    /**
     * Sets the active watchface on the band.
     */
    fun buildSetWatchface(watchfaceId: String): ByteArray {
        val watchFace = writeFieldString(2, watchfaceId) // Field 2: id (string)
        return writeFieldVarint(1, 0x04) +              // type 4
               writeFieldVarint(2, 0x01) +              // id 1
               writeFieldMessage(6, watchFace)
    }

    /**
     * Deletes a watchface from the band.
     */
    fun buildDeleteWatchface(watchfaceId: String): ByteArray {
        val watchFace = writeFieldString(2, watchfaceId) // Field 2: id (string)
        return writeFieldVarint(1, 0x04) +              // type 4
               writeFieldVarint(2, 0x02) +              // id 2
               writeFieldMessage(6, watchFace)
    }

    /**
     * Creates the MASS transfer payload:
     *   [0x00, 0x10] + [md5 (16 bytes)] + [file length (u32 LE)] +
     *   [file data from offset] + [crc32 of everything before (u32 LE)]
     */
    fun buildMassPayload(fileData: ByteArray, offset: Int = 0): ByteArray {
        // The MD5 and the length always describe the whole file, even when offset skips part of
        // it. Only the data section is cut to start at offset.
        val md5 = XiaomiCrypto.md5(fileData)
        // An offset below 0 is treated as 0, and one above the file size gives an empty data
        // section, so copyOfRange never throws here.
        val remainedData = fileData.copyOfRange(offset.coerceIn(0, fileData.size), fileData.size)
        // For example, a 1000-byte file with offset 400 gives 2 + 16 + 4 header bytes, then 600
        // data bytes, then 4 CRC bytes, 626 bytes in total, while the length field still says
        // 1000.
        val dataLength = fileData.size

        // [0x00, 0x10] followed by the MD5
        val tag2md5 = byteArrayOf(0x00, 0x10) + md5
        
        // Full file length (uint32 LE)
        val lenBytes = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(dataLength).array()
        
        // Assemble header + remained data
        val fullPayload = tag2md5 + lenBytes + remainedData
        
        // Compute CRC32 and append as last 4 bytes LE
        val crcVal = XiaomiCrypto.crc32Val(fullPayload).toInt()
        // The CRC covers the header and the data section only. The four CRC bytes are written
        // little-endian after them.
        val crcBytes = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(crcVal).array()
        
        // The checksum goes last, so nothing may be appended to fullPayload after crcVal is
        // computed.
        return fullPayload + crcBytes
    }

    /**
     * Requests cancellation of the active mass-transfer session (command 2).
     */
    fun buildMassControlCancel(fileMd5: ByteArray): ByteArray {
        // The cancel request is {1: 2, 2: 16, 3: md5}, placed in field 3 of the mass message and
        // sent as type 22, id 1.
        val cancelRequest = writeFieldVarint(1, 0x02) + // Field 1: command = 2 (cancel)
                      writeFieldVarint(2, 0x10) + // Field 2: 16
                      writeFieldBytes(3, fileMd5)  // Field 3: md5
        val mass = writeFieldMessage(3, cancelRequest)
        return writeFieldVarint(1, 0x16) + // type 22
               writeFieldVarint(2, 0x01) + // id 1
               writeFieldMessage(24, mass)
    }

    /**
     * Holds the slice length the band asked for and its remained data length, as read by
     * parseMassPrepareResponse.
     */
    data class MassPrepareInfo(val sliceLength: Int, val remainedDataLength: Int)

    /**
     * Scans a mass-prepare response for the remained data length (after byte 0x20)
     * and the slice length (after byte 0x28, accepted in 128..65536; default 16384).
     */
    fun parseMassPrepareResponse(data: ByteArray): MassPrepareInfo {
        /**
         * The defaults are kept when a tag is missing or its value is rejected: 16384 for the
         * slice and 0 for the remained length.
         */
        var sliceLen = 16384
        var remained = 0
        /**
         * The scan stops two bytes before the end, so a tag byte in the last two positions is
         * never read. An input shorter than 3 bytes gives an empty loop and the defaults.
         */
        val limit = data.size - 2
        for (i in 0 until limit) {
            // 0x20 is the key of field 4 with varint wire type ((4 shl 3) or 0), and 0x28 is field
            // 5. The scan goes byte by byte rather than field by field, so any position holding
            // one of these values is tried as a tag, and a later match replaces an earlier one.
            if (data[i] == 0x20.toByte()) {
                val length = readVarint(data, i + 1)
                if (length != null && length.first >= 0) {
                    remained = length.first.toInt()
                }
            } else if (data[i] == 0x28.toByte()) {
                val slice = readVarint(data, i + 1)
                // The slice length is taken only when it lies in 128..65536. For example, a value
                // of 64 is ignored and 16384 stays.
                if (slice != null && slice.first in 128..65536) {
                    sliceLen = slice.first.toInt()
                }
            }
        }
        return MassPrepareInfo(sliceLen, remained)
    }

    /**
     * Returns the slice length from a mass-prepare response (16384 if not found).
     */
    fun parseSliceLength(data: ByteArray): Int {
        // This is a shortcut over the same byte scan, for callers that need only the slice length.
        return parseMassPrepareResponse(data).sliceLength
    }

    // ──────────────────────────────────────────────────────────────
    // Read Status & Settings Packets
    // ──────────────────────────────────────────────────────────────

    /** GetDeviceStatus (type 2, id 1). */
    fun buildGetDeviceStatus(): ByteArray {
        // A read request is only the WearPacket header with no payload field. Type 2, id 1 encodes
        // as 0x08 0x02 0x10 0x01, since field 1's varint key is 0x08 and field 2's is 0x10.
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x01)
    }

    /** GetDeviceInfo (type 2, id 2): serial number & firmware version. */
    fun buildGetDeviceInfo(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x02)
    }

    /** GetStorageInfo (type 2, id 62): onboard storage. */
    fun buildGetStorageInfo(): ByteArray {
        // 0x3E is 62, so this request is 0x08 0x02 0x10 0x3E.
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x3E)
    }

    /** GetBasicStatus (type 2, id 78): charging, battery, wearing and sleeping state. */
    fun buildGetBasicStatus(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x4E)
    }

    /** GetInstalledWatchfaces (type 4, id 0). */
    fun buildGetInstalledWatchfaces(): ByteArray {
        // The watchface list request uses type 4, the same type as the set, delete and install
        // builders, with id 0.
        return writeFieldVarint(1, 0x04) + // TYPE = 4
               writeFieldVarint(2, 0x00)   // ID = 0
    }

    /** GetInstalledApps (type 20, id 0). */
    fun buildGetInstalledApps(): ByteArray {
        return writeFieldVarint(1, 0x14) + // TYPE = 20
               writeFieldVarint(2, 0x00)   // ID = 0
    }

    /** GetClockList (type 17, id 0): returns alarms. */
    fun buildGetClockList(): ByteArray {
        return writeFieldVarint(1, 0x11) + // TYPE = 17
               writeFieldVarint(2, 0x00)   // ID = 0
    }

    /** GetEmergencyContact (type 21, id 0). */
    fun buildGetEmergencyContact(): ByteArray {
        return writeFieldVarint(1, 0x15) + // TYPE = 21
               writeFieldVarint(2, 0x00)   // ID = 0
    }

    /** GetContactList (type 21, id 4). */
    fun buildGetContactList(): ByteArray {
        return writeFieldVarint(1, 0x15) + // TYPE = 21
               writeFieldVarint(2, 0x04)   // ID = 4
    }

    // ── Device Settings Read Operations ───────────────────────────────────────

    /** GetNightMode (type 2, id 10). */
    fun buildGetNightMode(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x0A)
    }

    /** GetWristScreen (type 2, id 24). */
    fun buildGetWristScreen(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x18)
    }

    /** GetLockScreen (type 2, id 9). */
    fun buildGetLockScreen(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x09)
    }

    /** GetHeartRateMonitor (type 8, id 10). */
    fun buildGetHeartRateMonitor(): ByteArray {
        // The health-monitor reads use type 8. Their replies are parsed from top-level field 10,
        // not field 4.
        return writeFieldVarint(1, 0x08) +
               writeFieldVarint(2, 0x0A)
    }

    /** GetBloodOxygenMonitor (type 8, id 8). */
    fun buildGetBloodOxygenMonitor(): ByteArray {
        return writeFieldVarint(1, 0x08) +
               writeFieldVarint(2, 0x08)
    }

    // ──────────────────────────────────────────────────────────────
    // Fitness & Date/Time Operations
    // ──────────────────────────────────────────────────────────────

    /** GetTodayFitness (type 8, id 1). */
    fun buildGetTodayFitness(): ByteArray {
        return writeFieldVarint(1, 0x08) +
               writeFieldVarint(2, 0x01)
    }

    /** GetTime (type 2, id 3). */
    fun buildGetTime(): ByteArray {
        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x03)
    }

    /** SetCurrentTime (type 2, id 0): sends date, time and timezone. */
    fun buildSetCurrentTime(now: Calendar = Calendar.getInstance()): ByteArray {
        // All clock fields come from now, so a caller can pass a fixed Calendar and get the same
        // bytes every time.
        val year = now.get(Calendar.YEAR)
        // Calendar.MONTH starts at 0 for January, so 1 is added and January is sent as 1.
        val month = now.get(Calendar.MONTH) + 1
        val day = now.get(Calendar.DAY_OF_MONTH)
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val second = now.get(Calendar.SECOND)
        val millis = now.get(Calendar.MILLISECOND)
        val tz = TimeZone.getDefault()
        // The offsets are read from now in milliseconds and turned into whole minutes, while the
        // zone name below comes from TimeZone.getDefault().
        val offsetMins = now.get(Calendar.ZONE_OFFSET) / 1000 / 60
        val dstMins = now.get(Calendar.DST_OFFSET) / 1000 / 60

        // Offsets are sent in 15-minute units
        val offsetSlots = offsetMins / 15
        // The division truncates toward zero. UTC+5:30 is 330 minutes, giving 22 slots, and UTC-3
        // is -180 minutes, giving -12 slots, which is why the slots are written as zigzag sint32.
        val dstSlots = dstMins / 15

        // Date, time and zone are each built as their own sub-message, with fields 1 to 3 or 1 to
        // 4 restarting inside each one.
        val dateBytes = writeFieldVarint(1, year.toLong()) +
                        writeFieldVarint(2, month.toLong()) +
                        writeFieldVarint(3, day.toLong())
        val timeBytes = writeFieldVarint(1, hour.toLong()) +
                        writeFieldVarint(2, minute.toLong()) +
                        writeFieldVarint(3, second.toLong()) +
                        writeFieldVarint(4, millis.toLong())
        val tzBytes = writeFieldSint32(1, offsetSlots) +
                      writeFieldSint32(2, dstSlots) +
                      writeFieldString(3, tz.id)
        // The time attribute is {1: date, 2: time, 3: zone, 4: 0}. It sits in field 4 of the
        // system config, which itself sits in WearPacket field 4 under type 2, id 0.
        val timeAttr = writeFieldBytes(1, dateBytes) +
                       writeFieldBytes(2, timeBytes) +
                       writeFieldBytes(3, tzBytes) +
                       writeFieldVarint(4, 0L)

        val systemConfig = writeFieldBytes(4, timeAttr)

        return writeFieldVarint(1, 0x02) +
               writeFieldVarint(2, 0x00) +
               writeFieldBytes(4, systemConfig)
    }

    /**
     * Builds the music state response (type 18, id 1).
     */
    fun buildMusicStateResponse(state: Int = 0, volume: Int = 15, track: String = "", artist: String = ""): ByteArray {
        // State and volume are always sent, even when 0. Track and artist are sent as fields 4 and
        // 5 only when they are non-empty, and field 3 is never written.
        var musicData = writeFieldVarint(1, state.toLong()) + writeFieldVarint(2, volume.toLong())
        if (track.isNotEmpty()) musicData += writeFieldString(4, track)
        if (artist.isNotEmpty()) musicData += writeFieldString(5, artist)

        // The music data is wrapped in field 1 and then placed in WearPacket field 20 under type
        // 18, id 1.
        val infoResp = writeFieldBytes(1, musicData)
        return writeFieldVarint(1, 0x12) + // type 18
               writeFieldVarint(2, 0x01) + // id 1
               writeFieldBytes(20, infoResp)
    }

    // ──────────────────────────────────────────────────────────────
    // Proto Decoder Utilities
    // ──────────────────────────────────────────────────────────────

    data class ProtoField(val fieldNum: Int, val wireType: Int, val varint: Long, val bytes: ByteArray)

    /**
     * Returns the decoded value paired with the index just after its last byte. For example, 0xAC
     * 0x02 at start gives 300 and start + 2.
     */
    private fun readVarint(buf: ByteArray, start: Int): Pair<Long, Int>? {
        var result = 0L
        var shift = 0
        var idx = start
        /**
         * Running off the end of the buffer before a byte without the continuation bit returns
         * null, so a truncated varint is never reported as a value.
         */
        while (idx < buf.size) {
            val b = buf[idx++].toInt()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return Pair(result, idx)
            shift += 7
            // A varint that would need more than ten 7-bit groups is rejected with null instead of
            // shifting past 64 bits.
            if (shift >= 64) return null
        }
        return null
    }

    /**
     * Decodes one level of protobuf fields in the order they appear and keeps duplicates, so a
     * repeated field shows up once per occurrence. Nested messages are left as raw bytes for
     * another call.
     */
    fun parseProtoFields(data: ByteArray): List<ProtoField> {
        val out = mutableListOf<ProtoField>()
        var i = 0
        while (i < data.size) {
            // Any truncated or malformed field, or an unsupported wire type such as the group
            // types 3 and 4, ends the loop and returns the fields read so far. It does not throw.
            val tagRes = readVarint(data, i) ?: break
            val tag = tagRes.first
            i = tagRes.second
            // The field number is the key without its three low bits, for example key 0xA2 0x01
            // (162) gives field 20 with wire type 2.
            val fieldNum = (tag ushr 3).toInt()
            val wireType = (tag and 0x07).toInt()

            when (wireType) {
                0 -> { // Varint
                    val vRes = readVarint(data, i) ?: break
                    i = vRes.second
                    // For varint fields the value is in varint and bytes is empty. For every other
                    // wire type varint stays 0, so callers must read the member that matches the
                    // wire type.
                    out.add(ProtoField(fieldNum, wireType, vRes.first, ByteArray(0)))
                }
                2 -> { // Length-Delimited
                    val lRes = readVarint(data, i) ?: break
                    // A length too large for Int can become negative after toInt(), and the len >=
                    // 0 check then ends parsing rather than copying a bad range.
                    val len = lRes.first.toInt()
                    i = lRes.second
                    if (i + len <= data.size && len >= 0) {
                        val b = data.copyOfRange(i, i + len)
                        i += len
                        out.add(ProtoField(fieldNum, wireType, 0, b))
                    } else break
                }
                1 -> { // Fixed 64
                    if (i + 8 <= data.size) {
                        val b = data.copyOfRange(i, i + 8)
                        i += 8
                        out.add(ProtoField(fieldNum, wireType, 0, b))
                    } else break
                }
                5 -> { // Fixed 32
                    if (i + 4 <= data.size) {
                        val b = data.copyOfRange(i, i + 4)
                        i += 4
                        out.add(ProtoField(fieldNum, wireType, 0, b))
                    } else break
                }
                else -> break
            }
        }
        return out
    }

    /**
     * percent is clamped to 0..100, and temperatureC is null when the reply has no thermal entry.
     */
    data class ParsedBattery(val percent: Int, val chargeStatus: Int, val chargeStatusText: String, val isCharging: Boolean, val temperatureC: Int? = null)
    data class ParsedDeviceInfo(val serialNumber: String?, val firmwareVersion: String?, val model: String?, val productDevice: String?)

    /**
     * The reply is followed down the path 4 → 2 → 1. At each step, if the field is missing, the
     * current bytes are used as they are, so a bare battery message with no wrapper also parses.
     */
    fun parseBatteryFromWearPacket(data: ByteArray): ParsedBattery? {
        // Step 1: top-level field 4
        val topFields = parseProtoFields(data)
        /**
         * The fallback applies only when the field is absent. If field 4 exists but is a varint,
         * its bytes are empty and every later level parses to nothing.
         */
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        
        // Step 2: field 2 inside it (status)
        val infoFields = parseProtoFields(infoBytes)
        val statusBytes = infoFields.find { it.fieldNum == 2 }?.bytes ?: infoBytes
        
        // Step 3: status field 1 (battery info)
        val statusFields = parseProtoFields(statusBytes)
        /**
         * Percent and charge status are read from the battery sub-message at status field 1.
         */
        val batInfoBytes = statusFields.find { it.fieldNum == 1 }?.bytes ?: statusBytes
        
        // Step 4: battery fields: f1=percentage (varint), f2=chargeStatus enum (varint)
        val batFields = parseProtoFields(batInfoBytes)
        /**
         * Only varint forms of fields 1 and 2 are accepted. A length-delimited field 1 does not
         * count as a percentage.
         */
        val pct = batFields.find { it.fieldNum == 1 && it.wireType == 0 }
        val chg = batFields.find { it.fieldNum == 2 && it.wireType == 0 }
        
        // Step 5: temperature from status field 2 -> field 2
        val thermalBytes = statusFields.find { it.fieldNum == 2 }?.bytes
        /**
         * The temperature is read from status field 2, then its field 2, and stays null when
         * status field 2 is missing.
         */
        val temp = thermalBytes?.let { tBytes ->
            val tFields = parseProtoFields(tBytes)
            tFields.find { it.fieldNum == 2 }?.varint?.toInt()
        }
        
        /**
         * Without a percentage the whole result is null, even if a charge status or temperature
         * was found.
         */
        if (pct != null) {
            // Values above 100 become 100, and a negative value after toInt() becomes 0.
            val percentage = pct.varint.toInt().coerceIn(0, 100)
            val chargeCode = (chg?.varint?.toInt() ?: 0)
            // Only code 1 counts as charging. Codes 0 and anything above 3 fall into the else
            // text, and a missing charge field is treated as 0.
            val isCharging = chargeCode == 1
            val chargeText = when (chargeCode) {
                1 -> "Идёт зарядка"
                2 -> "Работает от батареи"
                3 -> "Полный заряд (100%)"
                else -> "Батарея в норме"
            }
            return ParsedBattery(
                percent = percentage,
                chargeStatus = chargeCode,
                chargeStatusText = chargeText,
                isCharging = isCharging,
                temperatureC = temp
            )
        }
        return null
    }

    /**
     * The reply is followed down field 4 then field 3, with the same fall-back-to-current-bytes
     * rule as the battery parser. Fields 1, 2, 4 and 5 are read as strings and field 3 is skipped.
     */
    fun parseDeviceInfoFromWearPacket(data: ByteArray): ParsedDeviceInfo? {
        // Navigate: field 4 -> field 3 (device info)
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        
        val infoFields = parseProtoFields(infoBytes)
        val devBytes = infoFields.find { it.fieldNum == 3 }?.bytes ?: infoBytes
        
        val f = parseProtoFields(devBytes)
        // Bytes are turned into text with the platform default charset. An empty or missing field,
        // or a varint in that position, gives null.
        val sn = f.find { it.fieldNum == 1 }?.bytes?.takeIf { it.isNotEmpty() }?.let { String(it) }
        val fw = f.find { it.fieldNum == 2 }?.bytes?.takeIf { it.isNotEmpty() }?.let { String(it) }
        val model = f.find { it.fieldNum == 4 }?.bytes?.takeIf { it.isNotEmpty() }?.let { String(it) }
        val prodDev = f.find { it.fieldNum == 5 }?.bytes?.takeIf { it.isNotEmpty() }?.let { String(it) }
        
        // Returns null only when all four strings are absent, so a reply carrying just a firmware
        // version still gives a result.
        if (sn != null || fw != null || model != null || prodDev != null) {
            return ParsedDeviceInfo(sn, fw, model, prodDev)
        }
        return null
    }

    /**
     * versionCode is 0 when the entry has no field 5.
     */
    data class ParsedInstalledFace(val id: String, val name: String, val isCurrent: Boolean, val canRemove: Boolean, val versionCode: Long)

    /**
     * The reply is followed down field 6 then field 1 to the result list, and every field 1 inside
     * that list is one watchface entry.
     */
    fun parseInstalledWatchfacesFromWearPacket(data: ByteArray): List<ParsedInstalledFace> {
        val out = mutableListOf<ParsedInstalledFace>()
        // Navigate: field 6 -> field 1 (list)
        val topFields = parseProtoFields(data)
        /**
         * When field 6 or field 1 is missing, the current bytes are used, so a bare list or a bare
         * entry list also parses.
         */
        val watchFaceBytes = topFields.find { it.fieldNum == 6 }?.bytes ?: data
        val innerFields = parseProtoFields(watchFaceBytes)
        val resultsBytes = innerFields.find { it.fieldNum == 1 }?.bytes ?: watchFaceBytes
        
        val resultsFields = parseProtoFields(resultsBytes)
        /**
         * filter rather than find keeps every repeated entry in the order it arrived.
         */
        val items = resultsFields.filter { it.fieldNum == 1 } // repeated field 1 = watchface entries
        
        for (item in items) {
            val f = parseProtoFields(item.bytes)
            val idStr = f.find { it.fieldNum == 1 }?.bytes?.let { String(it) } ?: ""
            // A missing name falls back to the id, and a missing id becomes an empty string.
            val name = f.find { it.fieldNum == 2 }?.bytes?.let { String(it) } ?: idStr
            val isCurrent = (f.find { it.fieldNum == 3 }?.varint ?: 0L) != 0L
            // A missing removable flag counts as removable, because the default is 1. A missing
            // current flag counts as not current, because the default is 0.
            val canRemove = (f.find { it.fieldNum == 4 }?.varint ?: 1L) != 0L
            val version = f.find { it.fieldNum == 5 }?.varint ?: 0L
            // Entries without a usable id are dropped rather than returned with an empty id.
            if (idStr.isNotBlank()) {
                out.add(ParsedInstalledFace(idStr, name, isCurrent, canRemove, version))
            }
        }
        return out
    }

    /**
     * appName falls back to packageName when the entry has no field 5.
     */
    data class ParsedAppItem(val packageName: String, val appName: String, val versionCode: Long, val canRemove: Boolean)

    /**
     * The reply is followed down field 22 then field 1. Each field 1 in the list is one app,
     * carrying package name, version in field 3, removable flag in field 4 and display name in
     * field 5.
     */
    fun parseInstalledAppsFromWearPacket(data: ByteArray): List<ParsedAppItem> {
        val out = mutableListOf<ParsedAppItem>()
        // Navigate: field 22 -> field 1 (list)
        val topFields = parseProtoFields(data)
        val appBytes = topFields.find { it.fieldNum == 22 }?.bytes ?: data
        val innerFields = parseProtoFields(appBytes)
        val resultsBytes = innerFields.find { it.fieldNum == 1 }?.bytes ?: appBytes
        
        val resultsFields = parseProtoFields(resultsBytes)
        val items = resultsFields.filter { it.fieldNum == 1 } // package list
        
        for (item in items) {
            val f = parseProtoFields(item.bytes)
            val pkg = f.find { it.fieldNum == 1 }?.bytes?.let { String(it) } ?: ""
            val ver = f.find { it.fieldNum == 3 }?.varint ?: 0L
            // As with watchfaces, an app with no field 4 is reported as removable.
            val canRemove = (f.find { it.fieldNum == 4 }?.varint ?: 1L) != 0L
            val pName = f.find { it.fieldNum == 5 }?.bytes?.let { String(it) } ?: pkg
            if (pkg.isNotBlank()) {
                out.add(ParsedAppItem(pkg, pName, ver, canRemove))
            }
        }
        return out
    }

    /**
     * timeFormatted is the zero-padded "HH:mm" form of hour and minute, and repeatSummary is the
     * text built from the weekday mask.
     */
    data class ParsedClockItem(val id: Long, val timeFormatted: String, val hour: Int, val minute: Int, val enabled: Boolean, val label: String, val repeatSummary: String)

    /**
     * The reply is followed down field 19 then field 1. Each entry is {1: id, 2: {2: {1: hour, 2:
     * minute}, 4: weekday mask, 5: enabled, 6: label}}.
     */
    fun parseClocksFromWearPacket(data: ByteArray): List<ParsedClockItem> {
        val out = mutableListOf<ParsedClockItem>()
        // Navigate: field 19 -> field 1 (list)
        val topFields = parseProtoFields(data)
        val clockBytes = topFields.find { it.fieldNum == 19 }?.bytes ?: data
        val innerFields = parseProtoFields(clockBytes)
        val resultsBytes = innerFields.find { it.fieldNum == 1 }?.bytes ?: clockBytes
        
        val resultsFields = parseProtoFields(resultsBytes)
        val items = resultsFields.filter { it.fieldNum == 1 } // alarm entries
        
        for (item in items) {
            val f = parseProtoFields(item.bytes)
            val id = f.find { it.fieldNum == 1 }?.varint ?: 0L
            // A missing data or time sub-message becomes an empty array, which parses to no
            // fields, so the alarm is still listed as 00:00, disabled, with the default label.
            val clockData = f.find { it.fieldNum == 2 }?.bytes ?: ByteArray(0)
            val dataFields = parseProtoFields(clockData)
            
            val timeMessage = dataFields.find { it.fieldNum == 2 }?.bytes ?: ByteArray(0)
            val timeFields = parseProtoFields(timeMessage)
            val hour = timeFields.find { it.fieldNum == 1 }?.varint?.toInt() ?: 0
            val minute = timeFields.find { it.fieldNum == 2 }?.varint?.toInt() ?: 0
            
            // The mask is read with bit 0 as Monday up to bit 6 as Sunday, following the checks
            // below.
            val weekDays = dataFields.find { it.fieldNum == 4 }?.varint?.toInt() ?: 0
            val enabled = (dataFields.find { it.fieldNum == 5 }?.varint ?: 0L) != 0L
            val label = dataFields.find { it.fieldNum == 6 }?.bytes?.let { String(it) } ?: "Будильник"
            
            // Concatenate repeat days
            val repeatText = when (weekDays) {
                0 -> "Один раз"
                31 -> "По будням" // 0x1F (bits 0-4: Mon,Tue,Wed,Thu,Fri)
                96 -> "По выходным" // 0x60 (bits 5,6: Sat,Sun)
                // Both 127, which is all seven day bits, and 255, which also has bit 7 set, count
                // as every day.
                127, 255 -> "Каждый день" // 0x7F or 0xFF
                else -> {
                    // For other masks the set day bits are listed Monday first. For example, 5 has
                    // bits 0 and 2 set and gives "Пн, Ср".
                    val list = mutableListOf<String>()
                    if (weekDays and 0x01 != 0) list.add("Пн")
                    if (weekDays and 0x02 != 0) list.add("Вт")
                    if (weekDays and 0x04 != 0) list.add("Ср")
                    if (weekDays and 0x08 != 0) list.add("Чт")
                    if (weekDays and 0x10 != 0) list.add("Пт")
                    if (weekDays and 0x20 != 0) list.add("Сб")
                    if (weekDays and 0x40 != 0) list.add("Вс")
                    // A mask with none of the seven day bits set, such as 128, is shown as a
                    // one-time alarm.
                    if (list.isEmpty()) "Один раз" else list.joinToString(", ")
                }
            }
            
            // String.format without a Locale uses the default locale to format the two numbers.
            val formatted = String.format("%02d:%02d", hour, minute)
            out.add(ParsedClockItem(id, formatted, hour, minute, enabled, label, repeatText))
        }
        return out
    }

    /**
     * number is kept as the raw string from the reply.
     */
    data class ParsedEmergencyContact(val enabled: Boolean, val name: String, val number: String)

    /**
     * The reply is followed down field 23 then field 1 to {1: enabled, 2: {1: name, 2: number}},
     * using the current bytes whenever a level is missing.
     */
    fun parseEmergencyContactFromWearPacket(data: ByteArray): ParsedEmergencyContact? {
        // Navigate: field 23 -> field 1 (emergency contact)
        val topFields = parseProtoFields(data)
        val contactBytes = topFields.find { it.fieldNum == 23 }?.bytes ?: data
        val innerFields = parseProtoFields(contactBytes)
        val emergencyBytes = innerFields.find { it.fieldNum == 1 }?.bytes ?: contactBytes
        
        val f = parseProtoFields(emergencyBytes)
        val enabled = (f.find { it.fieldNum == 1 }?.varint ?: 0L) != 0L
        /**
         * Without the contact sub-message the result is null, whatever the enabled flag says.
         */
        val contactInfo = f.find { it.fieldNum == 2 }?.bytes
        
        if (contactInfo != null) {
            val cf = parseProtoFields(contactInfo)
            val name = cf.find { it.fieldNum == 1 }?.bytes?.let { String(it) } ?: ""
            val number = cf.find { it.fieldNum == 2 }?.bytes?.let { String(it) } ?: ""
            // A contact with both name and number blank is also null. A contact with just one of
            // them is returned, with the other as an empty string.
            if (name.isNotBlank() || number.isNotBlank()) {
                return ParsedEmergencyContact(enabled, name, number)
            }
        }
        return null
    }

    /**
     * Holds byte counts together with megabyte figures rounded to one decimal and a whole-number
     * usage percentage.
     */
    data class ParsedStorageInfo(
        val usedBytes: Long,
        val totalBytes: Long,
        val usedMb: Double,
        val totalMb: Double,
        val freeMb: Double,
        val percentUsed: Int
    )

    /**
     * battery is null when the status message has no field 2, and all flags default to false.
     */
    data class ParsedBasicStatus(val isCharging: Boolean, val battery: Int?, val isWearing: Boolean, val isSleeping: Boolean)

    /**
     * Three sources are tried in turn: field 4 → 44 {1: used, 2: total}, then top-level varint
     * fields 1 and 2, and, only when no total was found, field 4 → 2 → 3 → 1 as free space.
     */
    fun parseStorageFromWearPacket(data: ByteArray): ParsedStorageInfo? {
        // Top level: field 4
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        
        // Storage info in field 44
        val infoFields = parseProtoFields(infoBytes)
        /**
         * Unlike the other navigations here, there is no fall back to infoBytes, so a missing
         * field 44 moves on to the next source.
         */
        val storageBytes = infoFields.find { it.fieldNum == 44 }?.bytes
        
        var usedBytes = 0L
        var totalBytes = 0L
        
        if (storageBytes != null) {
            val stFields = parseProtoFields(storageBytes)
            usedBytes = stFields.find { it.fieldNum == 1 }?.varint ?: 0L
            totalBytes = stFields.find { it.fieldNum == 2 }?.varint ?: 0L
        } else {
             // Fallback: top-level varint fields 1 (used) and 2 (total)
            val f1 = topFields.find { it.fieldNum == 1 && it.wireType == 0 }?.varint ?: 0L
            val f2 = topFields.find { it.fieldNum == 2 && it.wireType == 0 }?.varint ?: 0L
            // The top-level pair is used only when the total is at least 1024 and not smaller than
            // used. Otherwise both stay 0 and the free-space path is tried.
            if (f2 >= 1024L && f2 >= f1) {
                usedBytes = f1
                totalBytes = f2
            }
        }

        // Guess the unit from the magnitude of the total
        if (totalBytes > 0) {
            // Large values are already bytes
            if (totalBytes > 10_000_000L) {
                // Keep raw bytes
            } else if (totalBytes > 10_000L) {
                // A total between 10,001 and 10,000,000 is read as kilobytes. For example,
                // 8,000,000 becomes 8,192,000,000 bytes, which is 7812.5 MB.
                usedBytes *= 1024L
                totalBytes *= 1024L
            } else {
                // Very low values: treat as megabytes and expand to bytes
                usedBytes *= 1024L * 1024L
                // A total of 10,000 or less is read as megabytes. For example, 4000 becomes
                // 4,194,304,000 bytes, which is 4000.0 MB. The used value is scaled by the same
                // factor whatever its own size.
                totalBytes *= 1024L * 1024L
            }

            // Multiplying by 10, rounding and dividing by 10 keeps one decimal place, using 1 MB =
            // 1,048,576 bytes.
            val usedMb = kotlin.math.round((usedBytes.toDouble() / 1048576.0) * 10.0) / 10.0
            val totalMb = kotlin.math.round((totalBytes.toDouble() / 1048576.0) * 10.0) / 10.0
            val freeMb = kotlin.math.round(((totalBytes - usedBytes).toDouble() / 1048576.0) * 10.0) / 10.0
            // The percentage is truncated, not rounded, and clamped so that used greater than
            // total still reports at most 100.
            val percentUsed = ((usedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt().coerceIn(0, 100)
            
            return ParsedStorageInfo(usedBytes, totalBytes, usedMb, totalMb, freeMb, percentUsed)
        } else {
            // Fallback: field 2 -> field 3 -> field 1 (free space)
            val statusBytes = infoFields.find { it.fieldNum == 2 }?.bytes
            // This path runs only when no total was found. It reports free space as the total,
            // with used and percent set to 0.
            if (statusBytes != null) {
                val statusFields = parseProtoFields(statusBytes)
                val devStBytes = statusFields.find { it.fieldNum == 3 }?.bytes
                if (devStBytes != null) {
                    val devStFields = parseProtoFields(devStBytes)
                    // Free values above 10,000,000 are read as bytes and smaller ones as
                    // kilobytes. For example, 500,000 becomes 512,000,000 bytes, which is 488.3
                    // MB.
                    val freeS = devStFields.find { it.fieldNum == 1 }?.varint ?: 0L
                    if (freeS > 0L) {
                        // Bytes if large, otherwise kilobytes
                        val freeBytes = if (freeS > 10_000_000L) freeS else (freeS * 1024L)
                        val freeMb = kotlin.math.round((freeBytes.toDouble() / 1048576.0) * 10.0) / 10.0
                        // A free value of 0 or a missing one falls through to null.
                        return ParsedStorageInfo(0L, freeBytes, 0.0, freeMb, freeMb, 0)
                    }
                }
            }
        }
        return null
    }

    /**
     * The reply is followed down field 4 then field 48, using the current bytes when either is
     * missing. A result is always returned, even when no fields are found.
     */
    fun parseBasicStatusFromWearPacket(data: ByteArray): ParsedBasicStatus {
        // Navigate: field 4 -> field 48
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        val innerFields = parseProtoFields(infoBytes)
        val statusBytes = innerFields.find { it.fieldNum == 48 }?.bytes ?: infoBytes
        
        val f = parseProtoFields(statusBytes)
        val isCharging = (f.find { it.fieldNum == 1 }?.varint ?: 0L) != 0L
        // The battery value is passed through as-is, without the 0..100 clamp that
        // parseBatteryFromWearPacket applies.
        val battery = f.find { it.fieldNum == 2 }?.varint?.toInt()
        val isWearing = (f.find { it.fieldNum == 3 }?.varint ?: 0L) != 0L
        val isSleeping = (f.find { it.fieldNum == 4 }?.varint ?: 0L) != 0L
        
        return ParsedBasicStatus(isCharging, battery, isWearing, isSleeping)
    }

    // ── Device Settings Parsers ───────────────────────────────────────────────

    data class ParsedNightMode(
        val mode: Int,
        val modeText: String,
        val timeRange: String? // e.g. "20:00 - 07:00" when start and end are present, else null
    )

    /**
     * modeText follows the numbering used by parseWristScreenFromWearPacket, which differs from
     * the night mode numbering.
     */
    data class ParsedWristScreen(
        val mode: Int,
        val modeText: String,
        val timeRange: String? // e.g. "09:00 - 22:00" when start and end are present, else null
    )

    /**
     * isEnabled comes from the state field, while isLocked comes from a separate field, so the two
     * can differ.
     */
    data class ParsedLockScreen(
        val isEnabled: Boolean,
        val statusText: String,
        val isLocked: Boolean
    )

    data class ParsedHeartRateMonitor(
        val mode: Int,
        val modeText: String,
        val frequencyMinutes: Int,
        val warningBpm: Int
    )

    data class ParsedBloodOxygenMonitor(
        val mode: Int,
        val modeText: String,
        val supportAllDay: Boolean
    )

    /** Safely parse a time sub-message: { hour (f1), min (f2) } */
    fun parseProtoTime(timeBytes: ByteArray): String? {
        /**
         * An empty time message gives null, which keeps timeRange null in the callers.
         */
        if (timeBytes.isEmpty()) return null
        val f = parseProtoFields(timeBytes)
        /**
         * A message that has bytes but no hour or minute still gives a time, with each missing
         * part read as 0, so it shows as "00:00".
         */
        val h = f.find { it.fieldNum == 1 }?.varint?.toInt() ?: 0
        val m = f.find { it.fieldNum == 2 }?.varint?.toInt() ?: 0
        return "%02d:%02d".format(h, m)
    }

    /**
     * The reply is followed down field 4 then field 23 to {1: mode, 2: start time, 3: end time}.
     * Without a mode the result is null.
     */
    fun parseNightModeFromWearPacket(data: ByteArray): ParsedNightMode? {
        // Navigate: field 4 -> field 23
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        val infoFields = parseProtoFields(infoBytes)
        val nightBytes = infoFields.find { it.fieldNum == 23 }?.bytes ?: infoBytes

        val f = parseProtoFields(nightBytes)
        val mode = f.find { it.fieldNum == 1 }?.varint?.toInt() ?: return null

        val startStr = f.find { it.fieldNum == 2 }?.bytes?.let { parseProtoTime(it) }
        val endStr   = f.find { it.fieldNum == 3 }?.bytes?.let { parseProtoTime(it) }
        // The range is built only when both ends parsed, for example "20:00 - 07:00". One missing
        // end leaves it null.
        val timeRange = if (startStr != null && endStr != null) "$startStr - $endStr" else null

        val modeText = when (mode) {
            1 -> "Выключен"
            2 -> "По заходу солнца"
            // Mode 3 adds the range to its text only when both times are present. Unknown modes
            // show their number.
            3 -> if (timeRange != null) "По расписанию ($timeRange)" else "По расписанию"
            else -> "Режим $mode"
        }
        return ParsedNightMode(mode, modeText, timeRange)
    }

    /**
     * The reply is followed down field 4 then field 7, with the same start and end layout as night
     * mode, but with its own mode numbering where 1 is the scheduled mode.
     */
    fun parseWristScreenFromWearPacket(data: ByteArray): ParsedWristScreen? {
        // Navigate: field 4 -> field 7
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        val infoFields = parseProtoFields(infoBytes)
        val wsBytes = infoFields.find { it.fieldNum == 7 }?.bytes ?: infoBytes

        val f = parseProtoFields(wsBytes)
        val mode = f.find { it.fieldNum == 1 }?.varint?.toInt() ?: return null

        val startStr = f.find { it.fieldNum == 2 }?.bytes?.let { parseProtoTime(it) }
        val endStr   = f.find { it.fieldNum == 3 }?.bytes?.let { parseProtoTime(it) }
        val timeRange = if (startStr != null && endStr != null) "$startStr - $endStr" else null

        val modeText = when (mode) {
            0 -> "Весь день (активен)"
            1 -> if (timeRange != null) "По расписанию ($timeRange)" else "По расписанию"
            2 -> "Выключен"
            3 -> "Умный режим (Smart)"
            else -> "Режим $mode"
        }
        return ParsedWristScreen(mode, modeText, timeRange)
    }

    /**
     * The reply is followed down field 4 then field 19. The state comes from field 1 and the
     * locked flag from field 3.
     */
    fun parseLockScreenFromWearPacket(data: ByteArray): ParsedLockScreen? {
        // Navigate: field 4 -> field 19
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 4 }?.bytes ?: data
        val infoFields = parseProtoFields(infoBytes)
        val lockBytes = infoFields.find { it.fieldNum == 19 }?.bytes ?: infoBytes

        val f = parseProtoFields(lockBytes)
        val state = f.find { it.fieldNum == 1 }?.varint?.toInt() ?: return null
        val isLocked = (f.find { it.fieldNum == 3 }?.varint ?: 0L) != 0L

        // Unknown states, as well as 2 and 3, count as enabled, because only state 1 is treated as
        // off.
        val isEnabled = (state != 1) // 1 = disabled; any other state counts as enabled
        val statusText = when (state) {
            1 -> "Отключена"
            2 -> "Включена (код-пароль)"
            3 -> "Включена и обязательна"
            else -> "Включена"
        }
        return ParsedLockScreen(isEnabled, statusText, isLocked)
    }

    /**
     * The reply is followed down top-level field 10 then field 8. Field 3 is not read.
     */
    fun parseHeartRateMonitorFromWearPacket(data: ByteArray): ParsedHeartRateMonitor? {
        // Navigate: field 10 -> field 8
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 10 }?.bytes ?: data
        val infoFields = parseProtoFields(infoBytes)
        val hmBytes = infoFields.find { it.fieldNum == 8 }?.bytes ?: infoBytes

        val f = parseProtoFields(hmBytes)
        val mode = f.find { it.fieldNum == 1 }?.varint?.toInt() ?: return null
        // A missing frequency defaults to 1 minute, and a missing warning threshold to 0.
        val freq = f.find { it.fieldNum == 2 }?.varint?.toInt() ?: 1
        val warn = f.find { it.fieldNum == 4 }?.varint?.toInt() ?: 0

        val modeText = when (mode) {
            // A frequency of 0 or below drops the minutes from the text while still reporting the
            // raw value.
            0 -> if (freq > 0) "Автомониторинг ($freq мин)" else "Автомониторинг"
            1 -> "Выключен"
            else -> "Режим $mode"
        }
        return ParsedHeartRateMonitor(mode, modeText, freq, warn)
    }

    /**
     * The reply is followed down field 10 then field 7. Here the mode is field 2 and the all-day
     * flag is field 1, the reverse of the other monitor layouts.
     */
    fun parseBloodOxygenMonitorFromWearPacket(data: ByteArray): ParsedBloodOxygenMonitor? {
        // Navigate: field 10 -> field 7
        val topFields = parseProtoFields(data)
        val infoBytes = topFields.find { it.fieldNum == 10 }?.bytes ?: data
        val infoFields = parseProtoFields(infoBytes)
        val spo2Bytes = infoFields.find { it.fieldNum == 7 }?.bytes ?: infoBytes

        val f = parseProtoFields(spo2Bytes)
        val mode = f.find { it.fieldNum == 2 }?.varint?.toInt() ?: return null
        val allDay = (f.find { it.fieldNum == 1 }?.varint ?: 0L) != 0L

        val modeText = when (mode) {
            0 -> "Выключен"
            1 -> "Во время сна"
            2 -> "Весь день (24/7)"
            else -> "Режим $mode"
        }
        return ParsedBloodOxygenMonitor(mode, modeText, allDay)
    }

    // ──────────────────────────────────────────────────────────────
    // Protobuf reconstruction & repacking
    // ──────────────────────────────────────────────────────────────

    data class ParsedProto(val type: Int, val id: Int, val rawBytes: ByteArray)

    /**
     * Walks only the top-level fields to find type (field 1) and id (field 2). Nested payloads are
     * skipped over, not parsed.
     */
    fun parseWearPacketHeader(data: ByteArray): ParsedProto? {
        var i = 0
        var type = 0
        var id = -1
        var payloadOffset = -1

        while (i < data.size) {
            val tagRes = readVarint(data, i) ?: break
            val tag = tagRes.first.toInt()
            i = tagRes.second
            val fieldNum = tag ushr 3
            val wireType = tag and 0x07

            when (wireType) {
                0 -> {
                    val vRes = readVarint(data, i) ?: break
                    i = vRes.second
                    // When the header fields repeat, the last occurrence wins.
                    if (fieldNum == 1) type = vRes.first.toInt()
                    if (fieldNum == 2) id = vRes.first.toInt()
                }
                2 -> {
                    val lRes = readVarint(data, i) ?: break
                    val len = lRes.first.toInt()
                    i = lRes.second
                    if (payloadOffset == -1) {
                        payloadOffset = i
                    }
                    // The skip is not checked against the buffer size. A length past the end
                    // simply ends the loop on the next test of i.
                    i += len
                }
                1 -> {
                    if (i + 8 <= data.size) i += 8 else break
                }
                5 -> {
                    if (i + 4 <= data.size) i += 4 else break
                }
                else -> break
            }
        }
        /**
         * Type 0 is treated as missing, as is an id that was never set. For example, the bytes
         * from buildGetStorageInfo give type 2, id 62, but a header with type 0 gives null.
         */
        if (type == 0 || id < 0) return null
        /**
         * rawBytes is the whole input packet, header included, not the payload alone.
         */
        return ParsedProto(type, id, data)
    }

    /**
     * Reads the input as a zip archive and returns the contents of the first entry named
     * resource.bin, at the root or in any folder, compared without case.
     */
    fun extractResourceBin(rawBytes: ByteArray): ByteArray? {
        try {
            val zis = ZipInputStream(ByteArrayInputStream(rawBytes))
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name.lowercase()
                // A name such as "xresource.bin" does not match, because a path separator must
                // come right before the file name.
                if (name == "resource.bin" || name.endsWith("/resource.bin")) {
                    val bin = zis.readBytes()
                    zis.closeEntry()
                    return bin
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        } catch (e: Exception) {
            // Errors while reading the archive are logged and give null, the same result as an
            // archive with no matching entry.
            android.util.Log.w("MiWearProtocol", "extractResourceBin failed: ${e.message}")
        }
        return null
    }

    /**
     * Always works on a copy, so the caller's array is left unchanged even when it is patched.
     */
    fun patchBinId(binBytes: ByteArray, newId: String): ByteArray {
        val patched = binBytes.copyOf()
        // 52 is the end of the 12-byte id slot that starts at offset 40. Shorter inputs are
        // returned unchanged.
        if (patched.size < 52) return patched
        // Only letters, digits and underscore are kept, up to 12 characters. For example,
        // "my-face_01" becomes "myface_01". Letters outside ASCII pass this filter and are then
        // encoded with US_ASCII's replacement byte.
        val cleanId = newId.filter { it.isLetterOrDigit() || it == '_' }.take(12)
        val targetBytes = cleanId.toByteArray(Charsets.US_ASCII)
        // The id occupies 12 bytes at offset 40, zero-padded
        val targetOffset = 40

        for (i in 0 until 12) {
            if (targetOffset + i < patched.size) {
                // Every byte of the slot is written, so the unused tail after a short id is
                // cleared to zero rather than keeping old id bytes.
                patched[targetOffset + i] = if (i < targetBytes.size) targetBytes[i] else 0.toByte()
            }
        }
        return patched
    }

    /**
     * Copies every entry of the archive into a new one in the same order, rewriting the id in
     * description.xml, manifest.xml and resource.bin entries and passing the rest through
     * unchanged.
     */
    fun repackMwzWithId(rawBytes: ByteArray, newId: String): ByteArray {
        try {
            val zis = ZipInputStream(ByteArrayInputStream(rawBytes))
            val outBuf = ByteArrayOutputStream()
            val zos = ZipOutputStream(outBuf)

            var entry = zis.nextEntry
            while (entry != null) {
                val entryName = entry.name
                val lowerName = entryName.lowercase()
                var entryData = zis.readBytes()

                // The checks are tried in order, so an entry name that ends with description.xml
                // never reaches the manifest or resource.bin branch.
                entryData = when {
                    lowerName.endsWith("description.xml") -> {
                        var xml = String(entryData, Charsets.UTF_8)
                        if (xml.contains("<pkgName>")) {
                            // The non-greedy match stops at the first closing tag, and "." does
                            // not match a line break, so a tag whose value spans lines is left as
                            // it was. Every matching tag in the file is replaced.
                            xml = xml.replace(Regex("<pkgName>(.*?)</pkgName>"), "<pkgName>$newId</pkgName>")
                        }
                        if (xml.contains("<_id>")) {
                            xml = xml.replace(Regex("<_id>(.*?)</_id>"), "<_id>$newId</_id>")
                        }
                        if (xml.contains("<id>")) {
                            xml = xml.replace(Regex("<id>(.*?)</id>"), "<id>$newId</id>")
                        }
                        xml.toByteArray(Charsets.UTF_8)
                    }
                    lowerName.endsWith("manifest.xml") -> {
                        val xml = String(entryData, Charsets.UTF_8)
                        // Every id="…" occurrence is rewritten, including ones that are the end of
                        // a longer attribute name, because the pattern has no word boundary before
                        // id.
                        val replaced = xml.replace(Regex("id=\"[^\"]*\""), "id=\"$newId\"")
                        replaced.toByteArray(Charsets.UTF_8)
                    }
                    lowerName.endsWith("resource.bin") -> {
                        // The binary entry gets the same cleaned 12-character id written at offset
                        // 40 by patchBinId.
                        patchBinId(entryData, newId)
                    }
                    else -> entryData
                }

                // Each new entry is created from its name alone, so only the name is carried over
                // from the original entry and its data is written with the output stream's
                // defaults.
                val newEntry = ZipEntry(entryName)
                zos.putNextEntry(newEntry)
                zos.write(entryData)
                zos.closeEntry()
                entry = zis.nextEntry
            }
            zos.finish()
            zos.flush()
            return outBuf.toByteArray()
        } catch (e: Exception) {
            android.util.Log.w("MiWearProtocol", "repackMwzWithId failed: ${e.message}")
            // On any failure the untouched input archive is returned, so callers get either a
            // fully rewritten archive or the original, never a partial one.
            return rawBytes
        }
    }

    /**
     * Finds the watch's nonce and signature by byte pattern: 0x0A 0x10 is field 1,
     * length-delimited, length 16, and 0x12 0x20 is field 2, length-delimited, length 32.
     */
    fun parseDeviceVerify(data: ByteArray): Pair<ByteArray, ByteArray>? {
        // Look for field 1 (tag 0x0A) with length 16 (0x10)
        var i = 0
        // The condition keeps i + 17 inside the array, so the 16 nonce bytes after the two header
        // bytes can always be copied.
        while (i < data.size - 17) {
            if (data[i] == 0x0A.toByte() && data[i+1] == 0x10.toByte()) {
                // The signature must follow the nonce directly, in the 34 bytes from i + 18 to i +
                // 52, including its two header bytes.
                val nonce = data.copyOfRange(i + 2, i + 18)
                // Next is field 2 (tag 0x12) with length 32 (0x20)
                if (i + 18 + 34 <= data.size) {
                    // When the field 2 header does not follow, the scan goes on from the next byte
                    // rather than giving up, and the first full match wins.
                    if (data[i + 18] == 0x12.toByte() && data[i + 19] == 0x20.toByte()) {
                        val sign = data.copyOfRange(i + 20, i + 52)
                        return Pair(nonce, sign)
                    }
                }
            }
            // An input that has the nonce but no signature right after it gives null.
            i++
        }
        return null
    }
}
