package flow

/**
 * Ready-made consumers for FlowWarp.subscribe.
 */
object Consumers {

    /** Ignores the value. */
    @JvmStatic
    fun <T> emptyConsume(): Consumer<T> = Consumer { }

    @JvmStatic
    fun <T> emptyConsumer(): Consumer<T> = emptyConsume()

    @JvmStatic
    fun <T> empty(): Consumer<T> = emptyConsume()

    @JvmStatic
    fun <T> defaultConsumer(): Consumer<T> = emptyConsume()

    /** Prints the stack trace of the error it receives. */
    @JvmStatic
    fun errorHandler(): Consumer<Throwable> = Consumer { it.printStackTrace() }
}

/** Ignores the value, top-level twin of Consumers.emptyConsume(). */
fun <T> emptyConsume(): Consumer<T> = Consumers.emptyConsume()
