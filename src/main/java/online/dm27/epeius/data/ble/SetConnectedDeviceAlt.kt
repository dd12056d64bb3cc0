package online.dm27.epeius.data.ble

import online.dm27.epeius.data.model.BleWatchDevice

internal class SetConnectedDeviceAlt(
    private val manager: MiWearBleManager,
    private val bleDevice: BleWatchDevice
) {
    suspend fun run() {
        // Replaces any previously connected device with this one as current.
        manager._connectedDevice.value = bleDevice
    }
}
