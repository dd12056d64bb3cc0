/*
 * Returns a cold flow that emits one fixed single-item list to each collector, then completes.
 */
package online.dm27.epeius.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository: DataRepository {
    private val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }

    override fun getData(): Flow<List<String>> = data
}
