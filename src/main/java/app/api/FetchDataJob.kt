/*
 * Runs one data fetch by optionally showing the loading indicator, building the query arguments
 * and collecting the repository's response flow into the callback through FetchDataCollector, then
 * hiding the indicator.
 */
package app.api

import loader.DataCallback

class FetchDataJob(
    private val showLoading: Boolean,
    private val repository: OfflineRepository,
    private val query: String,
    private val callNo: Int,
    private val body: FormRequestBody,
    private val useCache: Boolean,
    private val callback: DataCallback
) {
    suspend fun run() {
        if (showLoading) {
            repository.provider.showLoading()
        }
        repository.fetchData(
            query,
            callNo,
            body,
            repository.buildQueryArgs(callNo, body, useCache)
        )
            .catchError { handleError(callback, it) }
            .collect(FetchDataCollector(callback))
        // Reached only after the flow has finished collecting, so the indicator stays up for the
        // whole fetch.
        if (showLoading) {
            repository.provider.hideLoading()
        }
    }

    private fun handleError(callback: DataCallback, e: Throwable) {
        callback.onError(e.message, e as? Exception)
    }
}
