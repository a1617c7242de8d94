package app.bill

import java.math.BigDecimal

/**
 * Compares its two children with BE (>=), BT (>), LE (<=) or LT (<). Numbers compare by value;
 * anything else compares as text, so dates written yyyy-MM-dd compare in time order.
 */
internal class ComparisonNode2(private val operator: Operator) : ExprNode<Any, Any>(null) {

    override fun toString(): String {
        return "${getLeft()}${operator}${getRight()}"
    }

    override fun accumulate(value: Any, fieldName: String): Any {
        return initial()
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        // Like ComparisonNode: AND and empty-flag nodes become the parent, others the left child.
        return if (node is AndExpression || node is EmptyFlagNode) attachParent(node) else attachLeft(node)
    }

    override fun initial(): Boolean {
        checkBinary()
        val left = (getLeft() as ValueAccumulator<*>).initial()
        val right = (getRight() as ValueAccumulator<*>).initial()
        val order = if (left is Number && right is Number) {
            BigDecimal(left.toString()).compareTo(BigDecimal(right.toString()))
        } else {
            (left?.toString() ?: "").compareTo(right?.toString() ?: "")
        }
        return when (operator) {
            Operator.BE -> order >= 0
            Operator.BT -> order > 0
            Operator.LE -> order <= 0
            Operator.LT -> order < 0
            else -> throw UnsupportedOperationException(operator.toString())
        }
    }
}
