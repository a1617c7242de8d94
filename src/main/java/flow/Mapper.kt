package flow

/**
 * Function from one value to another, used by FlowWarp's operators (map, filter, concatMap …).
 * Java callers may pass methods that throw checked exceptions; FlowWarp reports them to onError.
 */
fun interface Mapper<T, R> {
    @Throws(Exception::class)
    fun apply(t: T): R
}
