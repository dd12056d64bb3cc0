package online.dm27.epeius.data.ble

import online.dm27.epeius.data.model.BleWatchDevice

internal suspend fun MiWearBleManager.publishConnectedDevice(bleDevice: BleWatchDevice) {
    _connectedDevice.value = bleDevice
}
