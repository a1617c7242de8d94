/*
 * Exposes the name load as a cold flow. Every collection reruns the query and emits one deque when
 * it succeeds.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.Deque

/**
 * 订单名称列表加载器
 */
class OrderNamesProvider(
    private val helper: SQLiteOpenHelper,
    private val dbHelper: OrdersDataBaseHelper
) : () -> Flow<Deque<String>> {

    override fun invoke(): Flow<Deque<String>> =
        flow {
            // 订单名称列表加载
            OrderNamesFlow(helper, dbHelper).invoke(this)
        }
}
