package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * The callback completes this with true only when discovery reported GATT_SUCCESS.
 */
private suspend fun awaitServicesDiscovered(servicesDiscoveredDeferred: CompletableDeferred<Boolean>): Boolean {
    return servicesDiscoveredDeferred.await()
}
