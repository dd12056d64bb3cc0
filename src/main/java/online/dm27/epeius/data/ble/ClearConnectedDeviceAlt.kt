package online.dm27.epeius.data.ble

internal class ClearConnectedDeviceAlt(private val manager: MiWearBleManager) {
    suspend fun run() {
        // Null marks that no device is connected for later readers.
        manager._connectedDevice.value = null
    }
}
