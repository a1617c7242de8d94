package app.coroutines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

/** Suspends until the flow gives its first value, and returns it; fails when it gives none. */
suspend fun <T> Flow<T>.awaitFirst(): T = first()

/** The flow's first value, or null when it completes without one. */
suspend fun <T> Flow<T>.awaitOrNull(): T? = firstOrNull()
