/*
 * Constant Boolean leaf of an expression tree: initial and accumulate both yield the stored value,
 * ignoring the accumulator and the key.
 */
package app.bill

class BooleanLiteralNode(private val value: Boolean) : ExprNode<Any?, Boolean>(null) {

    override fun toString(): String {
        return value.toString()
    }

    override fun accumulate(t: Boolean, key: String): Boolean {
        return (t as Boolean).evaluateBool(key)
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        // Any other node type makes require throw IllegalArgumentException; an accepted node then
        // absorbs this literal through its own combine.
        require(node is EmptyFlagNode || node is AndExpression || node is ComparisonNode || node is NotOperator)
        return node.combine(this)
    }

    override fun initial(): Boolean {
        return value
    }

    fun Boolean.evaluateBool(key: String): Boolean {
        return value
    }

}
