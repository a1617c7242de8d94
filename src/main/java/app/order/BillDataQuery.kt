/*
 * Writes one order and its detail, item and deleted item rows in a single transaction, then
 * returns the id that saveOrder produced.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import app.bill.BillOrder

/**
 * 保存订单信息
 */
class BillDataQuery(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper,
    private val bill: BillOrder
) {
    /**
     * 返回 saveOrder 的结果
     */
    operator fun invoke() =
        helper.writableDatabase.use { db ->
            db.enableWriteAheadLogging()
            db.beginTransaction()
            // runCatching catches any insert failure, so the transaction still ends before use
            // closes the database. getOrThrow then rethrows the failure.
            runCatching {
                // 保存订单
                dbHelper.saveOrder(bill, db, bill.bundle.getString("s_ID")).also {
                    // 保存订单明细项
                    OrdersDataBaseHelper.insertRowsWith(dbHelper, db, bill.details, "0", it)
                    // 保存物品项
                    OrdersDataBaseHelper.insertRowsWith(dbHelper, db, bill.list2, "1", it) // (items reads list1 as details does)
                    OrdersDataBaseHelper.insertRowsWith(dbHelper, db, bill.deleteList2, "1", it)
                }
            }.also {
                // Only a run with no failure is marked successful, so endTransaction rolls back
                // every written row when an insert fails.
                if (it.isSuccess) db.setTransactionSuccessful()
                db.endTransaction()
            }
        }.getOrThrow()
}
