/*
 * Runs one raw query inside a database transaction and turns the cursor into a success response
 * that holds the rows as string lists. Any failure is rethrown only after the transaction ends.
 */
package app.api

import android.database.sqlite.SQLiteOpenHelper
import entry.SqlDataResponse
import kotlin.jvm.internal.Ref
import unnamed.rows

class SqlQueryTask(
    private val helper: SQLiteOpenHelper,
    private val columns: List<String>,
    private val sql: String
) {
    fun run(): SqlDataResponse {
        return helper.writableDatabase.let { db ->
            db.enableWriteAheadLogging()
            db.beginTransaction()
            val result = runCatching {
                // The columns list is passed to rawQuery as the query's bind arguments, not as a
                // projection.
                val params = columns.map { it }.toTypedArray()
                // The holder is shared with ColumnsUpdater, so anything it stores in element
                // becomes the response the rows are copied onto.
                val res = Ref.ObjectRef<SqlDataResponse>()
                res.element = SqlDataResponse(emptyList(), emptyList())
                db.rawQuery(sql, params).use { cursor ->
                    val setColumns = ColumnsUpdater(res)
                    val names = cursor.columnNames
                    setColumns(names)
                    // With no rows, the response keeps its empty data list.
                    if (cursor.moveToFirst()) {
                        // Each value is read by position from the cursor's current row, and SQL
                        // NULL becomes an empty string.
                        val list = cursor.rows().map { row ->
                            row.columnNames.mapIndexed { index, _ -> cursor.getString(index) ?: "" }
                        }
                        res.element = res.element.copy(data = list)
                    }
                }
                val response = res.element
                response.success = 1
                response.isSuccess = 1
                response
            }
            // the transaction is marked successful whether or not the query failed
            db.setTransactionSuccessful()
            db.endTransaction()
            result.getOrThrow()
        }
    }
}
