package online.dm27.epeius.data.ble

import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.dm27.epeius.data.crypto.XiaomiCrypto

private const val TAG = "MiWearBleManager"

class MiWearBleManager(
    private val scope: CoroutineScope
) {
    private var currentSessionKeys: SessionKeys? = null
    private var sessionConfigDeferred: kotlinx.coroutines.CompletableDeferred<Unit>? = null
    private val rxBufferLock = Any()
    private val rxBuffer = ByteArrayOutputStream()
    private val lastAckedSeq = AtomicInteger(-1)
    private val pendingRequests = ConcurrentHashMap<Pair<Int, Int>, CompletableDeferred<ByteArray>>()
    private val recentProtoArrivals = ConcurrentHashMap<Pair<Int, Int>, Pair<ByteArray, Long>>()

    // Buffers raw notification bytes, splits them into L1 packets and dispatches each packet.
    private fun onRawNotification(data: ByteArray) {
        synchronized(rxBufferLock) {
            rxBuffer.write(data)
            var buf = rxBuffer.toByteArray()

            while (true) {
                // Fewer than 8 buffered bytes are never parsed; they stay in rxBuffer until later
                // notifications add to them.
                if (buf.size < 8) break
                val (packet, offset) = L1Packet.parseOne(buf)
                if (offset > 0) {
                    // Consumed bytes are dropped and rxBuffer is rewritten with only the
                    // remainder, so a packet split across notifications is completed by the next
                    // write.
                    buf = buf.copyOfRange(offset, buf.size)
                    rxBuffer.reset()
                    rxBuffer.write(buf)
                }
                // Nothing consumed and no packet means the buffered bytes are an incomplete
                // packet, so wait for more data.
                if (offset == 0 && packet == null) break
                // Bytes were consumed without yielding a packet, so the loop retries on the
                // remainder.
                packet ?: continue

                Log.i(TAG, "RX L1: type=${packet.pktType}, seq=${packet.seq}, len=${packet.length}")

                if (packet.pktType == PktType.NAK) {
                    Log.w(TAG, "RX L1 NAK from watch: seq=${packet.seq}")
                } else if (packet.pktType == PktType.ACK) {
                    // Update the last acknowledged base sequence. 
                    // We use the incoming ACK sequence. If it's the first one, or if it is within the 1..127 forward window,
                    // we accept it. Keep watermark robust: don't allow it to jump arbitrarily forward.
                    lastAckedSeq.updateAndGet { current ->
                        if (current == -1) {
                            // The first ACK after start is taken as-is, with no window check.
                            packet.seq
                        } else {
                            // Check for modulo-256 forward movement
                            val diff = (packet.seq - current + 256) % 256
                            // Example: with current 250 and seq 3, diff is (3 - 250 + 256) % 256 =
                            // 9, so 3 is accepted across the wrap. With seq 200, diff is 206, so
                            // it is ignored as stale.
                            if (diff in 1..127) packet.seq else current // Only accept forward updates within 127
                        }
                    }
                } else if (packet.pktType == PktType.SESSION_CONFIG) {
                    Log.i(TAG, "SESSION_CONFIG received from watch! SPP link handshake confirmed.")
                    // Does nothing when no handshake is awaited or the deferred is already
                    // completed.
                    sessionConfigDeferred?.complete(Unit)
                } else if (packet.pktType == PktType.DATA) {
                    // L1 DATA: channel is packed into the LOWER 4 bits of payload[0].
                    val channelCode = if (packet.payload.isNotEmpty()) {
                        (packet.payload[0].toInt() and 0x0F)
                    } else 0

                    if (channelCode == Channel.NETWORK.code) {
                        // L2: DHCP lives on the NETWORK channel.
                        // payload[0] = channel byte
                        // payload[1] = OpCode
                        // No ACK is sent for this channel.
                        if (packet.payload.size > 2) {
                            // Always strip payload[0] (channel) and payload[1] (opCode).
                            val l2Payload = packet.payload.copyOfRange(2, packet.payload.size)
                            // A null reply means nothing is sent back for this packet.
                            val dhcpReply = DhcpResponder.maybeBuildReply(l2Payload)
                            if (dhcpReply != null) {
                                // Launch send in a new coroutine so the notification handler isn't blocked
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        // Runs outside rxBufferLock, so a slow send never blocks
                                        // parsing of further notifications.
                                        val sentSeq = sendL2Frame(Channel.NETWORK, OpCode.PLAIN, dhcpReply)
                                        Log.i(TAG, "Sent DHCP reply (${dhcpReply.size}b IP, seq=$sentSeq) to watch")
                                    } catch (e: Exception) {
                                        Log.w(TAG, "Failed to send DHCP reply: ${e.message}")
                                    }
                                }
                            }
                        }
                    } else if (channelCode != 10) {
                        // Channel 10 is ignored; every other channel is decoded as protobuf
                        sendAck(packet.seq)
                        // The ACK above is sent before decoding, so a packet that fails to decrypt
                        // or parse is still acknowledged.
                        try {
                            val (_, _, decrypted) = MiWearProtocol.decryptL2Payload(packet.payload, currentSessionKeys, true)
                            Log.i(TAG, "Decrypted L2 payload (${decrypted.size}b): ${XiaomiCrypto.toHex(decrypted.take(40).toByteArray())}")

                            val protoPacket = MiWearProtocol.parseWearPacketHeader(decrypted)
                            if (protoPacket == null) {
                                Log.w(TAG, "Could not parse standard WearPacket header from ${decrypted.size}b")
                                
                                // Check if it's an Auth DeviceVerify Raw payload
                                val deviceVerifyData = MiWearProtocol.parseDeviceVerify(decrypted)
                                if (deviceVerifyData != null) {
                                    Log.i(TAG, "Detected DeviceVerify signature in payload! Completing Auth waiter...")
                                    // Trigger waiter for authentication (type 1)
                                    val authKey = pendingRequests.keys.firstOrNull { it.first == 1 }
                                    if (authKey != null) {
                                        pendingRequests.remove(authKey)?.complete(decrypted)
                                    }
                                }
                                // Skips caching and waiter matching, which need a parsed header.
                                continue
                            }
                            Log.i(TAG, "Received Proto: type=${protoPacket.type}, id=${protoPacket.id}, len=${decrypted.size}")
                            
                            // Notify waiters based on (type, id) pair, and fallback to just type if needed
                            val specificKey = Pair(protoPacket.type, protoPacket.id)
                            
                            // Also cache the response with its arrival time
                            recentProtoArrivals[specificKey] = Pair(decrypted, System.currentTimeMillis())
                            
                            // Automatically handle Music Polling by replying with our state
                            if (protoPacket.type == 18 && protoPacket.id == 0) {
                                // This reply goes out on every type 18 / id 0 packet, and the
                                // packet still goes on to waiter matching below.
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        val musicResp = MiWearProtocol.buildMusicStateResponse()
                                        sendL2Frame(Channel.PB, OpCode.ENCRYPTED, musicResp)
                                        Log.i(TAG, "Sent Music state reply (CMD_MUSIC_SEND) to watch")
                                    } catch (e: Exception) {
                                        Log.w(TAG, "Failed sending Music state reply: ${e.message}")
                                    }
                                }
                            }
                            
                            // remove() is atomic, so each waiter is completed at most once even if
                            // two packets race for it.
                            val waiter = pendingRequests.remove(specificKey) ?: run {
                                // Responses that don't echo the exact 'id' fall back to
                                // the first waiter registered for the same type
                                val anyWaiter = pendingRequests.keys.find { it.first == protoPacket.type }
                                // If another thread removed this key first, remove() returns null
                                // and the packet goes unmatched.
                                anyWaiter?.let { pendingRequests.remove(it) }
                            }
                            
                            if (waiter != null) {
                                Log.i(TAG, "Matched pending waiter for type ${protoPacket.type}! Completing...")
                                // The waiter receives the whole decrypted payload, header
                                // included.
                                waiter.complete(decrypted)
                            } else {
                                Log.d(TAG, "No waiter for Proto type=${protoPacket.type}, id=${protoPacket.id}")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Error decoding incoming L2 packet: ${e.message}")
                        }
                    }
                }
            }
        }
    }
}
