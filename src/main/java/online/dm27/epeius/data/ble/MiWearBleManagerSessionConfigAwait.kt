package online.dm27.epeius.data.ble

/**
 * Waits for the pending session config, if there is one.
 */
private suspend fun awaitSessionConfig(
    manager: MiWearBleManager
) {
    // With no pending session config this returns at once.
    val deferred = manager.sessionConfigDeferred ?: return
    deferred.await()
}
