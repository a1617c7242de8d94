/*
 * Deletes or re-links one local order inside a single transaction and emits true when it finishes.
 * With delete set, removal is handled by OrdersDataBaseHelper.deleteOrder. Otherwise, the
 * orderMain, orderGoodsList and orderAccount rows with the same s_ID get the given orderId, and
 * orderMain also takes remoteNo, UUID and submit = -1. Any failure rolls back every statement and
 * is rethrown after the database closes.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import flow.SchedulerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlin.math.abs

class DelTableDataProvider(
    private val helper: SQLiteOpenHelper,
    private val id: String,
    private val delete: Boolean,
    private val orderHelper: OrdersDataBaseHelper,
    private val orderId: String,
    private val remoteNo: String,
    private val uuid: String
) : () -> Flow<Boolean> {
    override fun invoke(): Flow<Boolean> = flow {
        emit(withContext(SchedulerType.IO) {
            helper.writableDatabase.use {
                it.enableWriteAheadLogging()
                it.beginTransaction()
                // The transaction is marked successful only when the block succeeds;
                // the failure is rethrown once the database is closed.
                val result = runCatching {
                    // The sign is dropped, so "-15" and "15" both target s_ID 15. A non-numeric id
                    // throws inside runCatching, which rolls the transaction back.
                    val idVal = abs(id.toInt()).toString()
                    if (delete) orderHelper.deleteOrder(it, idVal) else {
                        it.execSQL(
                            "update orderMain set submit = -1,orderid=?,remoteNo=?,UUID =? where s_ID =?",
                            arrayOf<Any>(orderId, remoteNo, uuid, idVal)
                        )
                        it.execSQL(
                            "update orderGoodsList set orderid=? where s_ID =?",
                            arrayOf<Any>(orderId, idVal)
                        )
                        it.execSQL(
                            "update orderAccount set orderId=? where s_ID =?",
                            arrayOf<Any>(orderId, idVal)
                        )
                    }
                    true
                }
                if (result.isSuccess) it.setTransactionSuccessful()
                it.endTransaction()
                result
            }.getOrThrow()
        })
    }
}
