package app.bill

/**
 * A node of the formula engine: its value, and its value solved for one key (given the result
 * [target] of the whole node, the value that key must take).
 */
interface ValueAccumulator<V> {
    fun initial(): V

    fun accumulate(target: V, key: String): V
}

/** The parser's name for a formula tree node. */
typealias AbstractNode<K, V> = ExprNode<K, V>

/** A numeric literal of a formula. */
internal typealias NumberNode<T> = ValueNode<T>

/** `!` before an operand: its negation. */
internal typealias FilterNode = NotOperator
