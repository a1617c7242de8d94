package flow

/**
 * Function from one value to another, used by FlowWarp's operators (map, filter, concatMap …).
 */
fun interface Mapper<T, R> {
    fun apply(t: T): R
}
