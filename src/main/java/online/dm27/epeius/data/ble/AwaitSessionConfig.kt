package online.dm27.epeius.data.ble

internal class AwaitSessionConfig(private val manager: MiWearBleManager) {
    /**
     * Returns null at once when no session config deferred exists.
     */
    suspend fun run(): Unit? = manager.sessionConfigDeferred?.await()
}
