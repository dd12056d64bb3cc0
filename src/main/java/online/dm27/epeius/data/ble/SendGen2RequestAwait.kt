package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until completed; cancelling the caller leaves the deferred itself untouched.
 */
private suspend fun sendGen2Request(deferred: CompletableDeferred<ByteArray>): ByteArray {
    return deferred.await()
}
