/*
 * Wraps SqlQueryFlow in a cold flow, so the SQL runs only when the flow is collected, and once per
 * collection.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SqlQueryFlowProvider(
    private val helper: SQLiteOpenHelper,
    private val columns: List<String>,
    private val sql: String
) : () -> Flow<SqlDataResponse> {
    override fun invoke(): Flow<SqlDataResponse> {
        return flow {
            SqlQueryFlow(helper, columns, sql).collect(this)
        }
    }
}
