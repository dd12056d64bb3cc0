package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until read bytes arrive; a deferred that failed or was cancelled throws here.
 */
private suspend fun awaitGattRead(deferred: CompletableDeferred<ByteArray>): ByteArray {
    return deferred.await()
}
