package online.dm27.epeius.data.ble

import android.util.Log

import kotlinx.coroutines.CompletableDeferred

private suspend fun MiWearBleManager.requestProto(
    expectType: Int, expectId: Int, ch: Channel, op: OpCode, payload: ByteArray
): ByteArray {
    val deferred = CompletableDeferred<ByteArray>()
    val key = Pair(expectType, expectId)
    // Registered before sending, so a reply that arrives right after the frame goes out still
    // finds its waiter.
    pendingRequests[key] = deferred
    try {
        val seq = sendL2Frame(ch, op, payload)
        Log.i("MiWearBleManager", "requestProto: sent seq=$seq, ch=$ch, op=$op, expect=($expectType, $expectId), len=${payload.size}b")
        return deferred.await()
    } finally {
        // Runs on reply, failure or cancellation; another request with the same key overwrites
        // this entry.
        pendingRequests.remove(key)
    }
}
