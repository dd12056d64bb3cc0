package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

internal class AwaitCccd(private val cccdDeferred: CompletableDeferred<Boolean>) {
    /**
     * Suspends until cccdDeferred completes; false is returned, never thrown.
     */
    suspend fun run(): Boolean = cccdDeferred.await()
}
