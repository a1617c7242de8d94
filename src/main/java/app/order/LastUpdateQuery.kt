/*
 * Reads one string inside a transaction on the writable database, which use then closes. The
 * string is the first column of the first row returned by the last-update query.
 */
package app.order

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.fensatra.pro.R
import unnamed.cursorColumnNames

internal fun lastUpdateQuery(
    helper: SQLiteOpenHelper,
    orderHelper: OrdersDataBaseHelper,
): String =
    helper.writableDatabase.use { db ->
        db.run {
            enableWriteAheadLogging()
            beginTransaction()
            runCatching {
                val lastUpdateSql = orderHelper.context.getString(R.string.getlastupdate)
                val onColumnNames: (Array<String>) -> Unit = cursorColumnNames()

                rawQuery(lastUpdateSql, emptyArray()).use {
                    onColumnNames(it.columnNames)

                    // With no rows, or a NULL first column, this is null, and orEmpty turns it
                    // into an empty string.
                    it.takeIf(Cursor::moveToFirst)?.getString(0)
                }.orEmpty()
            }.also {
                // The transaction is committed whether or not the query succeeded
                setTransactionSuccessful()
                endTransaction()
            }.getOrThrow()
        }
    }
