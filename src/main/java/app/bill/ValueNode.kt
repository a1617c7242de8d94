/*
 * A leaf of an expression tree that holds one fixed number: initial and accumulate both return it,
 * ignoring the previous value and the sign.
 */
package app.bill

internal class ValueNode<T : Number>(
    private val data: T
) : ExprNode<T, T>(null) {
    override fun initial(): T = data

    override fun accumulate(previous: T, sign: String): T = initial()

    override fun combine(other: ExprNode<*, *>): ExprNode<*, *> {
        // Only an ArithmeticNode with no left operand may combine with a leaf; anything else makes
        // require throw IllegalArgumentException.
        require(other is ArithmeticNode)
        require(other.left == null)
        return other.combine(this)
    }

    override fun toString(): String = initial().toString()
}
