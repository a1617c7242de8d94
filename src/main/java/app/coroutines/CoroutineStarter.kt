package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation with [e] as a failure and rethrows [e].
 */
private fun Continuation<*>.cancellationExceptionAware(e: Throwable) {
    // Resuming first lets whoever waits on the completion see the failure, and rethrowing also
    // reports it to the caller.
    resumeWith(Result.failure(e))
    throw e
}

/**
 * Resumes this continuation with [Unit] through its interceptor.
 * A failure while doing so is delivered to [completion] and rethrown.
 */
internal fun Continuation<Unit>.startCoroutineOrResume(completion: Continuation<*>) = try {
    // intercepted() routes the start through the context's interceptor rather than running it in
    // the caller's frame.
    intercepted().resumeCancellableWith(Result.success(Unit))
} catch (e: Throwable) {
    completion.cancellationExceptionAware(e)
}

/**
 * Creates a coroutine from this block with [receiver] and starts it through the interceptor
 * of [completion]. A failure while starting is delivered to [completion] and rethrown.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runCatching {
        // The coroutine is built without an interceptor, then wrapped so its first step goes
        // through the completion's dispatcher.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    }.getOrElse { completion.cancellationExceptionAware(it) }
