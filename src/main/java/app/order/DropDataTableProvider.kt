/*
 * Drops every table named by the second element of each AppUtils.getSyncTables() pair, then drops
 * tablesinfo. All drops run in one transaction, and the flow emits true. Tables that do not exist
 * are skipped because each statement uses "if exists".
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import app.util.AppUtils
import flow.SchedulerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class DropDataTableProvider(
    private val helper: SQLiteOpenHelper
) : () -> Flow<Boolean> {
    override fun invoke(): Flow<Boolean> = flow {
        emit(withContext(SchedulerType.IO) {
            helper.writableDatabase.use {
                it.enableWriteAheadLogging()
                it.beginTransaction()
                // The transaction is marked successful even when the block fails;
                // the failure is rethrown once the database is closed.
                val result = runCatching {
                    AppUtils.getSyncTables()
                        .fold(StringBuilder()) { sb, pair ->
                            sb.delete(0, sb.length)
                            it.execSQL(sb.append("drop table if exists ").append(pair.second).toString())
                            sb
                        }
                        .run {
                            // The fold returns the same builder, which is cleared again before the
                            // final drop of tablesinfo. With an empty table list, only this drop
                            // runs.
                            delete(0, length)
                            it.execSQL(append("drop table if exists ").append("tablesinfo").toString())
                        }
                    true
                }
                it.setTransactionSuccessful()
                it.endTransaction()
                result
            }.getOrThrow()
        })
    }
}
