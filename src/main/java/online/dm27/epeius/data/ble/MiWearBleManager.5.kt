package online.dm27.epeius.data.ble

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.dm27.epeius.data.crypto.XiaomiCrypto
import online.dm27.epeius.data.model.InstallProgress

class MiWearBleManager {

    private var activeSocket: BluetoothSocket? = null
    private var currentSessionKeys: SessionKeys? = null
    private var isSppV1: Boolean = false
    internal var isUserExplicitDisconnect: Boolean = false
    private var keepAliveJob: Job? = null
    internal var sessionConfigDeferred: CompletableDeferred<Unit>? = null
    private var sppInStream: InputStream? = null
    private var sppOutStream: OutputStream? = null
    private var sppReadJob: Job? = null
    internal val _installProgress = MutableStateFlow(InstallProgress())
    private val streamLock = Any()
    private val v1FrameCounter = AtomicInteger(0)
    private val v1EncryptionCounter = AtomicInteger(0)
    private val v1RxBuffer = ByteArrayOutputStream()
    private val rxBufferLock = Any()
    internal val pendingRequests = ConcurrentHashMap<Pair<Int, Int>, CompletableDeferred<ByteArray>>()
    private val recentProtoArrivals = ConcurrentHashMap<Pair<Int, Int>, Pair<ByteArray, Long>>()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun startSppReader() {
        // Cancelling the previous reader first keeps one loop per stream, so two readers never
        // split the incoming bytes between them.
        sppReadJob?.cancel()
        sppReadJob = scope.launch(Dispatchers.IO) {
            Log.i("MiWearBleManager", "startSppReader thread started, listening for bytes...")
            val buf = ByteArray(4096)
            try {
                // Returning here still runs the finally block, so a missing stream is handled as a
                // disconnect.
                val stream = sppInStream ?: return@launch
                while (isActive) {
                    val len = stream.read(buf)
                    if (len <= 0) {
                        Log.w("MiWearBleManager", "SPP stream returned len=$len, closing loop")
                        break
                    }
                    // The 4096-byte buffer is reused on every read, so each chunk is copied before
                    // it is handed on.
                    val rawData = buf.copyOfRange(0, len)
                    val hexStr = XiaomiCrypto.toHex(rawData)
                    Log.i("MiWearBleManager", "SPP raw RX ${len}b: $hexStr")
                    // Bytes go to the V1 parser only once V1 is confirmed or when the chunk starts
                    // with the badcfe prefix. Everything else goes to the raw notification path.
                    if (!isSppV1 && !hexStr.startsWith("badcfe")) {
                        onRawNotification(rawData)
                        continue
                    }
                    // V1 frames may arrive split or concatenated; buffer and parse whole packets.
                    synchronized(rxBufferLock) {
                        v1RxBuffer.write(rawData)
                        var bs = v1RxBuffer.toByteArray()
                        // Fewer than 11 buffered bytes are never passed to parseOne. They wait for
                        // the next read.
                        while (bs.size >= 11) {
                            val (v, consumed) = SppPacketV1.parseOne(bs)
                            if (consumed > 0) {
                                val rest = bs.copyOfRange(consumed, bs.size)
                                v1RxBuffer.reset()
                                v1RxBuffer.write(rest)
                                bs = rest
                            }
                            // When nothing was consumed and no packet was returned, the frame is
                            // incomplete. Parsing stops and the bytes stay buffered.
                            if (consumed == 0 && v == null) break
                            if (v != null) onV1SppPacket(v)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("MiWearBleManager", "SPP reader loop ended: ${e.message}")
            } finally {
                // This runs on every exit, whether end of stream, exception or cancel, so a later
                // connection does not inherit keys, streams or the protocol mode.
                activeSocket = null
                sppInStream = null
                sppOutStream = null
                currentSessionKeys = null
                isSppV1 = false
                // Clearing the buffer stops a partial frame from being joined to bytes from the
                // next session.
                synchronized(rxBufferLock) {
                    v1RxBuffer.reset()
                }
                keepAliveJob?.cancel()
                withContext(Dispatchers.Main) {
                    handleSppDisconnected()
                }
                // Auto-reconnect is skipped after a user disconnect or while an install is
                // running.
                if (!isUserExplicitDisconnect && !_installProgress.value.isRunning) {
                    scheduleAutoReconnect()
                }
            }
        }
    }

    private fun onV1SppPacket(pkt: SppPacketV1) {
        Log.i(
            "MiWearBleManager",
            String.format(
                "onV1SppPacket: ch=${pkt.channel}, op=0x%02X, type=0x%02X, payloadLen=${pkt.payload.size}",
                pkt.opCode, pkt.dataType
            )
        )
        if (pkt.channel == 0) {
            // An empty payload is treated as version 1.
            val ver = if (pkt.payload.isNotEmpty()) pkt.payload[0].toInt() and 0xff else 1
            Log.i("MiWearBleManager", "Watch responded with SPP version: $ver")
            if (ver >= 2) {
                isSppV1 = false
                Log.i("MiWearBleManager", "Watch is SPP V2, replying with SESSION_CONFIG_PACKET...")
                try {
                    synchronized(streamLock) {
                        sppOutStream?.write(SESSION_CONFIG_PACKET)
                        sppOutStream?.flush()
                    }
                } catch (e: Exception) {
                    Log.w("MiWearBleManager", "Failed sending SESSION_CONFIG_PACKET: ${e.message}")
                }
            } else {
                isSppV1 = true
                // V1 frame and encryption counters restart from zero for each confirmed V1
                // session.
                v1FrameCounter.set(0)
                v1EncryptionCounter.set(0)
                Log.i("MiWearBleManager", "Watch confirmed SPP V1 (Redmi Watch 4), session ready without SESSION_CONFIG")
            }
            // The session waiter is completed in both branches, even when writing
            // SESSION_CONFIG_PACKET failed.
            sessionConfigDeferred?.complete(Unit)
            return
        }

        val decrypted = pkt.getDecryptedPayload(currentSessionKeys)
        Log.i(
            "MiWearBleManager",
            "V1 decrypted payload (${decrypted.size}b): " +
                XiaomiCrypto.toHex(decrypted.take(minOf(40, decrypted.size)).toByteArray())
        )
        val header = MiWearProtocol.parseWearPacketHeader(decrypted)
        if (header != null) {
            Log.i("MiWearBleManager", "Received V1 Proto: type=${header.type}, id=${header.id}, len=${decrypted.size}")
            val exactKey = Pair(header.type, header.id)
            // Each arrival is recorded even when no waiter exists. A later packet with the same
            // (type, id) replaces the earlier one.
            recentProtoArrivals[exactKey] = Pair(decrypted, System.currentTimeMillis())
            // Prefer the exact (type, id) waiter, otherwise any waiter for the same type.
            val deferred = pendingRequests.remove(exactKey)
                ?: pendingRequests.keys.firstOrNull { it.first == header.type }?.let { pendingRequests.remove(it) }
            if (deferred != null) {
                Log.i("MiWearBleManager", "Matched pending waiter for V1 type ${header.type}! Completing...")
                deferred.complete(decrypted)
            } else {
                Log.d("MiWearBleManager", "No waiter for V1 Proto type=${header.type}, id=${header.id}")
            }
        } else if (MiWearProtocol.parseDeviceVerify(decrypted) != null) {
            Log.i("MiWearBleManager", "Detected DeviceVerify signature in V1 payload! Completing Auth waiter...")
            // Auth waiters are keyed by type 1, and only the first matching waiter is completed.
            val authKey = pendingRequests.keys.firstOrNull { it.first == 1 }
            if (authKey != null) {
                pendingRequests.remove(authKey)?.complete(decrypted)
            }
        }
    }
}
