package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred
import online.dm27.epeius.data.model.BleWatchDevice

internal class ConnectGattAndCompleteAlt(
    private val manager: MiWearBleManager,
    private val bleDevice: BleWatchDevice,
    private val gattDeferred: CompletableDeferred<Boolean>
) {
    suspend fun run() {
        // Only the first result counts; any later complete() call on gattDeferred is ignored.
        manager.connectGatt(bleDevice) { success ->
            gattDeferred.complete(success)
        }
    }
}
