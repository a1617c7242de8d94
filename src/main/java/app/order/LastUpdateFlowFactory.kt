/*
 * Wraps lastUpdateQuery in a cold flow that runs the query on the IO scheduler and emits its
 * string once per collection.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import flow.SchedulerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal class LastUpdateFlowFactory(
    private val helper: SQLiteOpenHelper,
    private val orderHelper: OrdersDataBaseHelper,
) : () -> Flow<String> {
    /**
     * A failure in the query propagates to the collector.
     */
    override fun invoke(): Flow<String> = flow {
        emit(
            withContext(SchedulerType.IO) {
                lastUpdateQuery(
                    helper,
                    orderHelper,
                )
            },
        )
    }
}
