package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred
import online.dm27.epeius.data.model.BleWatchDevice

internal class ConnectGattAndComplete(
    private val manager: MiWearBleManager,
    private val bleDevice: BleWatchDevice,
    private val gattDeferred: CompletableDeferred<Boolean>
) {
    suspend fun run() {
        // Only the first result counts; later complete() calls on gattDeferred are ignored.
        manager.connectGatt(bleDevice) { success ->
            gattDeferred.complete(success)
        }
    }
}
