package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the GATT callback completes the deferred; true only after STATE_CONNECTED.
 */
private suspend fun awaitGattConnected(gattConnectedDeferred: CompletableDeferred<Boolean>): Boolean {
    return gattConnectedDeferred.await()
}
