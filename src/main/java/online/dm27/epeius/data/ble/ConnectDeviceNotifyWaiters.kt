package online.dm27.epeius.data.ble

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class ConnectDeviceNotifyWaiters(
    private val manager: MiWearBleManager,
    private val success: Ref.BooleanRef,
    private val waiters: List<(Boolean) -> Unit>
) {
    suspend fun run() {
        // Keep-alive starts only on success; launching it lets waiters be notified without waiting
        // for it.
        if (success.element) {
            manager.startKeepAlive()
            manager.scope.launch {
                manager.connectDeviceKeepAlive()
            }
        }
        // Every pending caller gets the connection result
        waiters.forEach { it.invoke(success.element) }
    }
}
