/*
 * Wraps dataByIdQuery in a cold flow that runs the query on the IO scheduler and emits the
 * resulting Bundle once per collection.
 */
package app.order

import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import flow.SchedulerType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal class DataByIdFlowFactory(
    private val helper: SQLiteOpenHelper,
    private val orderHelper: OrdersDataBaseHelper,
    private val id: String,
) : () -> Flow<Bundle> {
    /**
     * Each collection repeats the query, and an exception from it reaches the collector.
     */
    override fun invoke(): Flow<Bundle> = flow {
        emit(
            withContext(
                SchedulerType.IO,
            ) { dataByIdQuery(helper, orderHelper, id) },
        )
    }
}
