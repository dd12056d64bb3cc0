package online.dm27.epeius.data.ble

import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

private suspend fun connectGattTimeout(
    hasResponded: AtomicBoolean,
    manager: MiWearBleManager,
    onConnected: (Boolean) -> Unit
) {
    // Timeout: 12 seconds if GATT wasn't established
    delay(12_000)
    // Only one of the timeout and the connect path may report; if the flag was already set,
    // nothing happens here.
    if (hasResponded.compareAndSet(false, true)) {
        Log.w("MiWearBleManager", "GATT connection timed out after 12s")
        try {
            // Close errors are ignored so onConnected(false) still runs.
            manager.activeGatt?.close()
        } catch (e: Exception) {
            // ignore
        }
        onConnected(false)
    }
}
