package online.dm27.epeius.data.ble

import kotlinx.coroutines.CompletableDeferred

internal class AwaitMtu(private val mtuDeferred: CompletableDeferred<Int>) {
    /**
     * Suspends until mtuDeferred completes; rethrows if it completed exceptionally.
     */
    suspend fun run(): Int = mtuDeferred.await()
}
