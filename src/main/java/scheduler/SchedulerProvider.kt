package scheduler

import flow.SchedulerType
import kotlinx.coroutines.CoroutineDispatcher

/** Dispatchers for FlowWarp.flowOn / subscribeOn (as flow.SchedulerType). */
object SchedulerProvider {
    /** Blocking work: network, database, files. */
    @JvmStatic
    fun io(): CoroutineDispatcher = SchedulerType.IO
}
