package online.dm27.epeius.data.ble

/**
 * Performs the write on the main dispatcher, suspending until it completes.
 */
private suspend fun MiWearBleManager.clearConnectedDevice() = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { _connectedDevice.value = null }
