/*
 * Wraps the save in a cold flow. Each collection builds a new BillDataFlow and repeats the
 * database write.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import app.bill.BillOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 保存订单数据
 */
class BillDataProvider(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper,
    private val bill: BillOrder
) : () -> Flow<String> {

    override fun invoke(): Flow<String> =
        flow {
            // 保存订单数据
            BillDataFlow(helper, dbHelper, bill).invoke(this)
        }
}
