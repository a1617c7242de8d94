/*
 * Counts orders for the current user and emits the result once as a Flow. The work runs on
 * SchedulerType.IO inside one transaction, and the database is closed after each run. The query
 * text comes from the orderscount string resource, with the user ID as its only bind argument.
 * Rows are gathered into a SparseIntArray.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseIntArray
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.SchedulerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import unnamed.cursorColumnNames as logColumns
import unnamed.cursorRows

class CountOrdersProvider(
    private val helper: SQLiteOpenHelper,
    private val orderHelper: OrdersDataBaseHelper
) : () -> Flow<SparseIntArray?> {
    override fun invoke(): Flow<SparseIntArray?> = flow {
        emit(withContext(SchedulerType.IO) {
            helper.writableDatabase.use {
                it.enableWriteAheadLogging()
                it.beginTransaction()
                // The transaction is marked successful even when the block fails;
                // the failure is rethrown once the database is closed.
                val result = runCatching {
                    val who = arrayOf(BaseApplication.getUserID().toString())
                    val query = orderHelper.context.resources.getString(R.string.orderscount)
                    val onColumns = logColumns()
                    it.rawQuery(query, who).use { cursor ->
                        onColumns(cursor.columnNames)
                        // When the query returns no rows, countData stays null rather than
                        // becoming an empty SparseIntArray.
                        val moved = cursor.moveToFirst()
                        val countData =
                            if (!moved) null else {
                                SparseIntArray()
                                    .apply {
                                        cursor.cursorRows().forEach {
                                            // Column 1 is the key and column 0 the value, so a row
                                            // (12, 4) stores 4 -> 12. A repeated key keeps the
                                            // later row's value, because append falls back to put.
                                            append(it.getInt(1), it.getInt(0))
                                        }
                                    }
                            }
                        countData
                    }
                }
                it.setTransactionSuccessful()
                it.endTransaction()
                result
            }.getOrThrow()
        })
    }
}
