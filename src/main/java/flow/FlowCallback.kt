package flow

/**
 * Receives the result of a finished flow.
 */
fun interface FlowCallback<T> {
    fun onResult(value: T)
}
