package flow

/**
 * Push side of FlowWarp.create: values go out through onNext until onComplete or onError.
 */
interface SingleEmitter<T> {
    fun onNext(value: T)

    fun onComplete()

    fun onError(e: Throwable)

    /** Emits the single value. */
    fun onSuccess(value: T) {
        onNext(value)
    }

    /** Ends the emission. */
    fun finish() {
        onComplete()
    }
}

/** The emitter FlowWarp.create hands its supplier. */
typealias FlowEmitter<T> = SingleEmitter<T>
