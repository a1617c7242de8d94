package flow

/**
 * Receives one value (or one error) from FlowWarp.subscribe.
 */
fun interface Consumer<in T> {
    fun accept(t: T)
}
