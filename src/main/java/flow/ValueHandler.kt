package flow

/**
 * One handler for both the value and the error of FlowWarp.subscribe.
 */
abstract class ValueHandler : Consumer<Any?> {
    abstract fun consume(param: Any?)

    override fun accept(t: Any?) {
        consume(t)
    }
}
