/*
 * Contract for a source that streams lists of strings as a Flow.
 */
package online.dm27.epeius.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getData(): Flow<List<String>>
}
