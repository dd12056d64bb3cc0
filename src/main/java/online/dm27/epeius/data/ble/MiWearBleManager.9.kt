package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dm27.epeius.data.crypto.XiaomiCrypto

class MiWearBleManager {

    // =====================================================================
    // BLE State
    // =====================================================================
    private var activeGatt: BluetoothGatt? = null

    /** Output stream of the SPP connection, if one is open. */
    private var sppOutStream: OutputStream? = null
    private val streamLock = Any()

    // =====================================================================
    // Session state
    // =====================================================================

    /** True when the connected device speaks the V1 SPP protocol. */
    private var isSppV1: Boolean = false

    /** Rolling counter for the V1 SPP packet header. */
    private val v1FrameCounter = AtomicInteger(0)

    /** Counter for V1 per-message encryption. */
    private val v1EncryptionCounter = AtomicInteger(0)

    /** Current session keys for encrypted sessions. */
    private var currentSessionKeys: SessionKeys? = null

    /**
     * Serialises frame builds so the seq-allocation order matches the
     * send order on the wire. Without this, concurrent send() calls could
     * reorder frames relative to their allocation.
     */
    private val sendMutex = Mutex()

    private var pbWriteChara: BluetoothGattCharacteristic? = null
    private var massWriteChara: BluetoothGattCharacteristic? = null
    var negotiatedMtu = 23

    /**
     * Builds one L2 frame and sends it over SPP when a stream is open, otherwise
     * over GATT, split into MTU-sized chunks when needed. Returns the sequence number used.
     */
    private suspend fun sendL2Frame(
        channel: Channel,
        opcode: OpCode,
        payload: ByteArray,
        isMass: Boolean,
    ): Int = sendMutex.withLock {
        val seq = nextSeq()
        val frame = MiWearProtocol.buildL2Frame(seq, channel, opcode, payload, currentSessionKeys)
        // The stream is read once so the transport chosen here stays fixed for this send.
        val stream = sppOutStream
        if (stream != null) {
            if (isSppV1) {
                val channelId = when (channel) {
                    Channel.PB -> 2
                    Channel.MASS -> 5
                    else -> 2
                }
                val opCodeId = when {
                    // MASS always uses opcode id 0, whatever the opcode.
                    channel == Channel.MASS -> 0
                    opcode == OpCode.PLAIN -> 2
                    else -> 1
                }
                // V1 wraps the raw payload, not the L2 frame, and advances its own frame and
                // encryption counters once per packet.
                val packet = SppPacketV1.buildPacket(
                    channelId, 2,
                    v1FrameCounter.getAndIncrement(), opCodeId, payload, true, false,
                    currentSessionKeys, v1EncryptionCounter,
                )
                // Mass traffic is not logged; other packets log at most their first 32 bytes.
                if (!isMass) {
                    val hex = XiaomiCrypto.toHex(packet.take(min(32, packet.size)).toByteArray())
                    Log.i("MiWearBleManager", "SPP V1 TX (seq=$seq, ch=$channel, len=${packet.size}b): $hex")
                }
                // Write and flush stay together under streamLock so other writers cannot
                // interleave bytes.
                synchronized(streamLock) {
                    stream.write(packet)
                    stream.flush()
                }
                delay(2L)
            } else {
                if (!isMass) {
                    val hex = XiaomiCrypto.toHex(frame.take(min(32, frame.size)).toByteArray())
                    Log.i("MiWearBleManager", "SPP TX (seq=$seq, ch=$channel, len=${frame.size}b): $hex")
                }
                synchronized(streamLock) {
                    stream.write(frame)
                    stream.flush()
                }
                delay(2L)
            }
        } else {
            val gatt = activeGatt ?: throw RuntimeException("BLE disconnected")
            // Mass writes fall back to the PB characteristic when no mass characteristic is set.
            val chara = (if (isMass) massWriteChara ?: pbWriteChara else pbWriteChara)
                ?: throw RuntimeException("No write characteristic")
            // Chunk size is the MTU minus 7, clamped to 128..480. For example, MTU 247 gives 240,
            // MTU 517 gives 510 and is capped to 480, and the default 23 gives 16 and is raised to
            // 128.
            val chunkSize = (negotiatedMtu - 7).coerceIn(128, 480)
            if (frame.size <= chunkSize) {
                writeRawGatt(gatt, chara, frame)
            } else {
                var offset = 0
                while (offset < frame.size) {
                    val end = min(offset + chunkSize, frame.size)
                    writeRawGatt(gatt, chara, frame.copyOfRange(offset, end))
                    offset = end
                    delay(12L)
                }
            }
            delay(2L)
        }
        // On the V1 path this seq is not what goes on the wire; the V1 header carries
        // v1FrameCounter instead.
        seq
    }
}
