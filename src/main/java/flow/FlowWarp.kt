/*
 * FlowWarp wraps a kotlinx Flow and delegates the Flow interface to it, so a wrapper can be
 * collected directly or chained. Each operator returns a new FlowWarp around a transformed flow,
 * and nothing runs until something collects it. Operators such as count, fold and reduce become
 * cold flows that drain the source and then emit one result. Every subscribe overload ends in the
 * scope-based subscribe, which launches collection, sends upstream and consumer failures to
 * onError, and then runs onComplete. Companion builders create sources from iterables, ranges,
 * single values, callbacks buffered in a channel, or concatenated or merged flows.
 */
package flow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.flow.merge as mergeFlows
import kotlinx.coroutines.launch

/**
 * Because of delegation, collecting a FlowWarp collects the wrapped flow. Operators never change
 * this instance, so one wrapper can feed several chains.
 */
class FlowWarp<T>(
    private val flow: Flow<T>,
) : Flow<T> by flow {

    fun catchError(func: Mapper<Throwable, Unit>): FlowWarp<T> {
        // catch sees only upstream failures and does not rethrow them here, so downstream sees a
        // normal completion after func runs, unless func itself throws.
        return FlowWarp(flow.catch { func.apply(it) })
    }

    fun toList(): FlowWarp<List<T>> {
        // The ArrayList is created once per call, not once per collection, so collecting the
        // result twice appends both runs to the same list.
        return collectInto(ArrayList())
    }

    /** Collects every value into list and emits it once the source completes. */
    fun toList(list: MutableList<T>): FlowWarp<List<T>> = FlowWarp(flow { emit(flow.toList(list)) })

    fun unwrap(): Flow<T> {
        return flow
    }

    fun <C : MutableCollection<in T>> collectInto(list: C): FlowWarp<C> {
        // toCollection adds to the given collection without clearing it, so earlier items stay,
        // and the emitted value is that same collection instance.
        return FlowWarp(flow { emit(flow.toCollection(list)) })
    }

    fun collectInto(list: MutableList<T>): FlowWarp<List<T>> {
        return FlowWarp(flow { emit(flow.toList(list)) })
    }

    /** collectInto(list) under the name callers use. */
    fun collectIntoList(list: MutableList<T>): FlowWarp<List<T>> = FlowWarp(flow { emit(flow.toList(list)) })

    fun <R> map(func: Mapper<T, R>): FlowWarp<R> {
        return FlowWarp(flow.map { func.apply(it) })
    }

    /**
     * flatMapConcat collects each inner flow to completion before it takes the next outer value,
     * so the output keeps source order.
     */
    fun <R> concatMap(func: Mapper<T, Flow<R>>): FlowWarp<R> {
        return FlowWarp(flow.flatMapConcat { func.apply(it) })
    }

    fun count(): FlowWarp<Int> {
        // The whole source is drained before the single emission; an empty source emits 0.
        return FlowWarp(flow { emit(flow.count()) })
    }

    fun delay(time: Long, timeUnit: TimeUnit): FlowWarp<T> {
        // onStart waits once, before upstream starts, rather than before each value; delay(2,
        // TimeUnit.SECONDS) holds back the first value by 2000 ms on every collection.
        return FlowWarp(flow.onStart { delay(timeUnit.toMillis(time)) })
    }

    fun filter(func: Mapper<T, Boolean>): FlowWarp<T> {
        return FlowWarp(flow.filter { func.apply(it) })
    }

    /** Maps each value to a flow and emits that flow's values, one inner flow after the other. */
    fun <R> flatMap(func: Mapper<T, Flow<R>>): FlowWarp<R> = concatMap(func)

    fun <R> flatMapIterator(func: Mapper<T, Iterator<R>>): FlowWarp<R> {
        return FlowWarp(
            flow {
                // Each iterator is drained fully before the next source value is mapped, so values
                // keep source order, then iterator order.
                flow.map { func.apply(it) }
                    .collect { iterator ->
                        while (iterator.hasNext()) {
                            emit(iterator.next())
                        }
                    }
            }
        )
    }

    fun fold(initial: T, func: (accumulator: T, value: T) -> T): FlowWarp<T> {
        return FlowWarp(
            flow {
                // The accumulator lives inside the builder, so it restarts from initial on every
                // collection. An empty source emits initial. With initial 0 and addition, the
                // values 1, 2, 3 give 6.
                var accumulator = initial
                flow.collect { accumulator = func(accumulator, it) }
                emit(accumulator)
            }
        )
    }

    fun subscribe(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
    ): Job {
        return subscribe(lifecycle, onNext, onError, NO_OP)
    }

    fun subscribe(lifecycle: Lifecycle): Job {
        return subscribe(
            lifecycle = lifecycle,
            onNext = Consumers.emptyConsume(),
            onError = Consumers.emptyConsume(),
            onCompleted = NO_OP,
        )
    }

    fun subscribe(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onCompleted: Runnable,
    ): Job {
        return subscribe(
            scope = lifecycle.coroutineScope,
            consume = onNext,
            onError = onError,
            onComplete = onCompleted
        )
    }

    /** Runs the flow within lifecycle, ignoring its values and errors (= subscribe(lifecycle)). */
    fun start(lifecycle: Lifecycle): Job = subscribe(lifecycle)

    /** subscribe with a completion action (other spellings used by callers). */
    fun subscribeWithComplete(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable,
    ): Job = subscribe(lifecycle, onNext, onError, onComplete)

    fun subscribeWithCompletion(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable,
    ): Job = subscribe(lifecycle, onNext, onError, onComplete)

    fun subscribeWithLifecycleAndComplete(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable,
    ): Job = subscribe(lifecycle, onNext, onError, onComplete)

    fun subscribeWithLifecycle(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable = NO_OP,
    ): Job = subscribe(lifecycle, onNext, onError, onComplete)

    fun uSubscribe(
        lifecycle: Lifecycle,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable = NO_OP,
    ): Job = subscribe(lifecycle, onNext, onError, onComplete)

    /** The wrapped flow (same as unwrap()). */
    val source: Flow<T>
        get() = flow

    fun subscribe(
        scope: CoroutineScope,
        consume: Consumer<T>,
        onError: Consumer<Throwable>,
        onComplete: Runnable,
    ): Job {
        // catch sits before collect, so it handles only upstream failures. Exceptions from consume
        // are caught per value inside collect, so one failing value does not stop the ones after
        // it. Because catch swallows the upstream error, onComplete still runs after it.
        return scope.launch {
            flow
                .catch { onError.accept(it) }
                .collect { value ->
                    try {
                        consume.accept(value)
                    } catch (throwable: Throwable) {
                        onError.accept(throwable)
                    }
                }
            onComplete.run()
        }
    }

    fun onErrorResumeNext(func: Mapper<Throwable, Flow<T>>): FlowWarp<T> {
        // The fallback is chosen on error and emitted once the source completes
        return FlowWarp(
            flow {
                // next is per collection and stays empty when no error occurs, so onCompletion
                // adds nothing. If the source emits 1 and then fails, and func returns flowOf(9),
                // the output is 1, 9, because onCompletion sits after catch and sees a normal end.
                var next: Flow<T> = emptyFlow()
                emitAll(
                    flow
                        .catch { next = func.apply(it) }
                        .onCompletion { emitAll(next) }
                )
            }
        )
    }

    fun onErrorReturn(func: Mapper<Throwable, T>): FlowWarp<T> {
        // The replacement value is emitted once, in place of the failure, and the flow then
        // completes.
        return FlowWarp(flow.catch { emit(func.apply(it)) })
    }

    fun reduce(func: (accumulator: T, value: T) -> T): FlowWarp<T> {
        return FlowWarp(
            flow {
                // Flow.reduce throws NoSuchElementException on an empty source, so an empty
                // upstream makes this flow fail instead of emitting.
                emit(
                    flow.reduce { accumulator, value ->
                        func(accumulator, value)
                    }
                )
            }
        )
    }

    fun retry(times: Int): FlowWarp<T> {
        // Each retry collects the upstream again from the start, so values emitted before the
        // failure are emitted again. retry requires a positive count.
        return FlowWarp(flow.retry(times.toLong()))
    }

    fun flowOn(dispatcher: CoroutineDispatcher): FlowWarp<T> {
        // flowOn changes the context only of operators above it; later operators and the collector
        // keep the collector's context.
        return FlowWarp(flow.flowOn(dispatcher))
    }

    /** flowOn under the names callers use: the upstream runs on dispatcher. */
    fun subscribeOn(dispatcher: CoroutineDispatcher): FlowWarp<T> = flowOn(dispatcher)

    fun compose(dispatcher: CoroutineDispatcher): FlowWarp<T> = flowOn(dispatcher)

    companion object {

        // JvmField exposes this as a plain static field to Java callers.
        @JvmField
        val NO_OP = Runnable { }

        @JvmStatic
        fun <T> concat(source: Iterable<Flow<T>>): FlowWarp<T> {
            // The iterable is read now, but each flow is collected only when the previous one
            // completes. For [a, b], the output is all of a, then all of b. An empty iterable
            // gives an empty flow.
            var combined: Flow<T> = emptyFlow()
            for (item in source) {
                combined = combined.onCompletion { emitAll(item) }
            }
            return FlowWarp(combined)
        }

        fun <T> concatArray(vararg source: Flow<T>): FlowWarp<T> {
            // The vararg array is viewed as a list, keeping argument order.
            return concat(source.asList())
        }

        /** concat under the names callers use. */
        @JvmStatic
        fun <T> concatAll(source: Iterable<Flow<T>>): FlowWarp<T> = concat(source)

        @JvmStatic
        fun <T> from(source: Iterable<Flow<T>>): FlowWarp<T> = concat(source)

        /** Runs all sources at once and emits their values as they come. */
        @JvmStatic
        fun <T> merge(source: Iterable<Flow<T>>): FlowWarp<T> = FlowWarp(source.mergeFlows())

        @JvmStatic
        fun <T> create(supplier: Mapper<SingleEmitter<T>, Unit>): FlowWarp<T> {
            // supplier runs right away inside create, not at collection, and its values wait in
            // this unbounded buffer. consumeAsFlow allows a single collection; a second one throws
            // IllegalStateException.
            val channel = Channel<T>(Channel.UNLIMITED)
            try {
                supplier.apply(
                    object : SingleEmitter<T> {
                        override fun onNext(value: T) {
                            // trySend never suspends; the buffer is unlimited, so every value is
                            // kept.
                            channel.trySend(value)
                        }

                        override fun onComplete() {
                            channel.close()
                        }

                        override fun onError(e: Throwable) {
                            channel.close(e)
                        }
                    }
                )
            } catch (throwable: Throwable) {
                // If supplier throws, the channel closes with that exception, so the collector
                // receives any buffered values first and then the failure.
                channel.close(throwable)
            }
            return FlowWarp(channel.consumeAsFlow().onEmpty { channel.close() })
        }

        fun <T> defer(func: () -> Flow<T>): FlowWarp<T> {
            // func is called at each collection, not now.
            return FlowWarp(flow { emitAll(func()) })
        }

        @JvmStatic
        fun <T> fromIterable(source: Iterable<T>): FlowWarp<T> {
            // The iterable is walked again on every collection, so changes to a mutable source
            // appear in later runs.
            return FlowWarp(flow { source.forEach { emit(it) } })
        }

        @JvmStatic
        fun <T> sourceOf(source: Iterable<T>): FlowWarp<T> = fromIterable(source)

        @JvmStatic
        fun range(start: Int, end: Int): FlowWarp<Int> = fromRange(start, end)

        @JvmStatic
        fun fromRange(start: Int, end: Int): FlowWarp<Int> {
            // end is exclusive: fromRange(2, 5) emits 2, 3 and 4, and start >= end emits nothing.
            return FlowWarp(flow { (start until end).forEach { emit(it) } })
        }

        @JvmStatic
        fun <T> just(value: T): FlowWarp<T> {
            return FlowWarp(flow { emit(value) })
        }

        fun <T> Flow<T>.asFlow(): FlowWarp<T> {
            // The same flow instance is wrapped; nothing is copied or collected.
            return FlowWarp(this)
        }

        /** just under the names callers use: emits value once. */
        @JvmStatic
        fun <T> fromValue(value: T): FlowWarp<T> = just(value)

        @JvmStatic
        fun <T> asFlow(value: T): FlowWarp<T> = just(value)

        @JvmStatic
        fun <T, R> zip(
            flow: Flow<T>,
            flow1: Flow<T>,
            func: (T, T) -> R,
        ): FlowWarp<R> {
            return FlowWarp(
                flow {
                    // Only the first value of each flow is used. first() cancels each flow after
                    // one value and throws NoSuchElementException if either flow is empty. flow1
                    // starts only after flow has given its value, so zip(flowOf(1, 2), flowOf(10,
                    // 20), +) emits only 11.
                    flow.first().also { firstValue ->
                        flow1.first().also { secondValue ->
                            emit(func(firstValue, secondValue))
                        }
                    }
                }
            )
        }
    }
}
