package common

/** Three values kept together, e.g. a sync table: (call number, table name, title). */
data class Pair2<A, B, C>(val first: A, val second: B, val third: C) {
    /** The first value when it is a code (e.g. a report's key). */
    fun getCode(): A = first

    /** The second value when it is a label. */
    fun getLabel(): B = second

    /** The third value when it is an image name. */
    fun getImageName(): C = third
}
