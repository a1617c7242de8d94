/*
 * Joins two child expressions with a logical OR, shown as left||right. It converts both children's
 * initial values with AppUtils.toBoolean. Folding a value ignores that value and its key and only
 * evaluates the node again.
 */
package app.bill

import app.util.AppUtils

internal class EmptyFlagNode : ExprNode<Any, Any>(null) {
    override fun toString(): String {
        return "$left||$right"
    }

    override fun accumulate(value: Any, key: String): Any {
        return checkKey((value as Boolean), key)
    }

    /**
     * Both arguments are ignored, and the result comes from initial().
     */
    fun checkKey(flag: Boolean, key: String): Boolean {
        return initial()
    }

    /**
     * Another OR node becomes the parent, an AND node the right operand, and any other node the
     * left operand.
     */
    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        return if (node is EmptyFlagNode) {
            attachParent(node)
        } else if (node is AndExpression) {
            attachRight(node)
        } else {
            attachLeft(node)
        }
    }

    override fun initial(): Boolean {
        // Runs before left and right are dereferenced with !!.
        checkBinary()
        // Both operands are evaluated before the results are combined
        val leftValue = left!!.initial()
        val rightValue = right!!.initial()
        return AppUtils.toBoolean(leftValue) || AppUtils.toBoolean(rightValue)
    }
}
