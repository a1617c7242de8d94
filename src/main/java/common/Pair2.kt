package common

/** Three values kept together, e.g. a sync table: (call number, table name, title). */
data class Pair2<A, B, C>(val first: A, val second: B, val third: C)
