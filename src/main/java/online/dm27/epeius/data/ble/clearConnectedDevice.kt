package online.dm27.epeius.data.ble

internal suspend fun MiWearBleManager.clearConnectedDevice() {
    _connectedDevice.value = null
}
