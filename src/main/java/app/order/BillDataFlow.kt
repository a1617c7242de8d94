/*
 * Runs the order save on the IO scheduler and emits the returned version id to the collector.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import app.bill.BillOrder
import flow.SchedulerType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * 保存订单数据
 */
class BillDataFlow(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper,
    private val bill: BillOrder
) {
    suspend operator fun invoke(collector: FlowCollector<String>) {
        // 保存结果
        val versionId = withContext(SchedulerType.IO) {
            // An exception from the save leaves withContext, so nothing is emitted and the
            // collecting flow fails.
            BillDataQuery(helper, dbHelper, bill).invoke()
        }
        // 发送保存结果
        collector.emit(versionId)
    }
}
