package flow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatchers that flows and coroutines run on.
 */
object SchedulerType {
    /** Blocking work: network, database, files. */
    @JvmField
    val IO: CoroutineDispatcher = Dispatchers.IO
}
