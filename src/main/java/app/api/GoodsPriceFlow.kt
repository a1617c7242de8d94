/*
 * Runs a goods price query on the IO dispatcher and emits its single response to the given
 * collector.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse
import flow.SchedulerType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class GoodsPriceFlow(
    private val helper: SQLiteOpenHelper,
    private val repository: OfflineRepository,
    private val callNo: Int,
    private val args: Array<Any>
) {
    suspend fun collect(collector: FlowCollector<SqlDataResponse>) {
        val result = withContext(SchedulerType.IO) {
            GoodsPriceQuery(helper, repository, callNo, args).run()
        }
        // Emitting after withContext returns keeps the emission in the collector's own context, as
        // flow builders require.
        collector.emit(result)
    }
}
