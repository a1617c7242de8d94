/*
 * Runs a raw SQL query on the IO dispatcher and emits its single response after withContext
 * returns, so the emission stays in the collector's context.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse
import flow.SchedulerType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class SqlQueryFlow(
    private val helper: SQLiteOpenHelper,
    private val columns: List<String>,
    private val sql: String
) {
    suspend fun collect(collector: FlowCollector<SqlDataResponse>) {
        val result = withContext(SchedulerType.IO) {
            SqlQueryTask(helper, columns, sql).run()
        }
        collector.emit(result)
    }
}
