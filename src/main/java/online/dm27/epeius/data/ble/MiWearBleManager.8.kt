package online.dm27.epeius.data.ble

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class MiWearBleManager {
    internal val pendingRequests = ConcurrentHashMap<Pair<Int, Int>, CompletableDeferred<ByteArray>>()
    private val recentProtoArrivals = ConcurrentHashMap<Pair<Int, Int>, Pair<ByteArray, Long>>()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val requestProtoMutex = Mutex()

    // Requests are serialized so that only one proto request is in flight at a time
    private suspend fun requestProto(
        channel: Channel, 
        opcode: OpCode, 
        payload: ByteArray, 
        expectType: Int, 
        expectId: Int, 
        timeoutMs: Long = 10000
    ): ByteArray {
        return requestProtoMutex.withLock {
            // With the defaults, this 10000 ms limit ends the call before the 15000 ms wait inside
            // waitForProto would.
            kotlinx.coroutines.withTimeout(timeoutMs) {
                scope.async {
                    sendPacket(channel, opcode, payload)
                    waitForProto(expectType, expectId)
                }.await()
            }
        }
    }

    private suspend fun waitForProto(expectType: Int, expectId: Int, timeoutMs: Long = 15000): ByteArray {
        val key = Pair(expectType, expectId)
        
        // Check recent buffer for a packet that arrived before we started waiting
        val bufferedPair = recentProtoArrivals.remove(key)
        // A buffered reply is removed even when it is too old. One older than 15000 ms is dropped,
        // and the call waits for a fresh arrival instead.
        if (bufferedPair != null && System.currentTimeMillis() - bufferedPair.second < 15000) {
            Log.i("MiWearBleManager", "Found pre-buffered Proto response for type $expectType, id $expectId!")
            return bufferedPair.first
        }
        
        return withTimeout(timeoutMs) {
            val deferred = CompletableDeferred<ByteArray>()
            pendingRequests[key] = deferred
            // The finally also clears the entry on timeout or cancellation, so no abandoned
            // deferred stays registered under this key.
            try { deferred.await() } finally { pendingRequests.remove(key) }
        }
    }

}
