package online.dm27.epeius.data.ble

internal suspend fun MiWearBleManager.refreshAfterConnect() {
    refreshWatchStatus()
}
