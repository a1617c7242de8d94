/*
 * Builds a cold flow around GoodsPriceFlow, so the price query runs only when the flow is
 * collected, and runs again on every new collection.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GoodsPriceFlowProvider(
    private val helper: SQLiteOpenHelper,
    private val repository: OfflineRepository,
    private val callNo: Int,
    private val args: Array<Any>
) : () -> Flow<SqlDataResponse> {
    override fun invoke(): Flow<SqlDataResponse> {
        return flow {
            GoodsPriceFlow(helper, repository, callNo, args).collect(this)
        }
    }
}
