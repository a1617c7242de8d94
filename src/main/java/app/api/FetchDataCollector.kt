/*
 * Forwards each emitted query response to a DataCallback as rows, keywords and an empty flag, and
 * sends any failure in that hand-off to the callback's error path.
 */
package app.api

import loader.DataCallback
import entry.SqlDataResponse
import kotlinx.coroutines.flow.FlowCollector

class FetchDataCollector(private val callback: DataCallback) : FlowCollector<SqlDataResponse> {
    override suspend fun emit(value: SqlDataResponse) {
        try {
            callback.onDataLoaded(
                value.toMapList(),
                value.keywords,
                value.isEmpty()
            )
        } catch (e: Throwable) {
            callback.onError(e.message, e as? Exception)
        }
    }
}
