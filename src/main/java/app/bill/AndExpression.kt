/*
 * Logical AND node in an expression tree: its value is the AND of both children's initial()
 * results, each converted by AppUtils.toBoolean.
 */
package app.bill

import app.util.AppUtils

internal class AndExpression : ExprNode<Any, Any>(null) {
    override fun accumulate(input: Any, key: String): Any {
        return evaluateWithKey(input as Boolean, key)
    }

    /**
     * Another AndExpression or an EmptyFlagNode goes through attachParent; any other node goes
     * through attachLeft.
     */
    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        return if (node is AndExpression || node is EmptyFlagNode) attachParent(node) else attachLeft(
            node
        )
    }

    override fun toString(): String {
        return left.toString() + "&&" + right.toString()
    }

    override fun initial(): Boolean {
        checkBinary()
        return AppUtils.toBoolean((left as ValueAccumulator<*>).initial()) &&
                AppUtils.toBoolean((right as ValueAccumulator<*>).initial())
    }

    /**
     * The result comes from initial(), so it depends only on the two child nodes.
     */
    fun evaluateWithKey(value: Boolean, key: String): Boolean {
        return initial()
    }
}
