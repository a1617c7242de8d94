/*
 * Loads the order names on the IO scheduler and emits them to the collector as one deque. A query
 * failure propagates, and then nothing is emitted.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import flow.SchedulerType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.util.Deque

/**
 * 加载订单名称列表
 */
class OrderNamesFlow(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper
) {
    suspend operator fun invoke(collector: FlowCollector<Deque<String>>) {
        // 订单名称列表
        val names = withContext(SchedulerType.IO) {
            OrderNamesQuery(helper, dbHelper).invoke()
        }
        // 发送订单名称列表
        collector.emit(names)
    }
}
