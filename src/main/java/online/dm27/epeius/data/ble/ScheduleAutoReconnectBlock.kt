package online.dm27.epeius.data.ble

import kotlinx.coroutines.delay

private suspend fun MiWearBleManager.scheduleAutoReconnect() {
    // Rechecks every 1.5 s while not user-disconnected, disconnected, and foregrounded.
    delay(1500)
    if (!isUserExplicitDisconnect && !isConnected() && isAppInForeground) {
        scheduleAutoReconnect()
    }
}
