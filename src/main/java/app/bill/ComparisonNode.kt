/*
 * Expression node that compares its left and right children. initial() evaluates both children and
 * supports only EQUAL and UNEQUAL. accumulate() and evaluateWith() both lead to initial().
 * combine() places an AndExpression or EmptyFlagNode above this node and any other node as its
 * left child.
 */
package app.bill

import app.util.StringUtils
import java.util.Locale

internal class ComparisonNode : ExprNode<Any, Any> {
    private final val operator: Operator
    constructor(operator: Operator) : super(null) {
        this.operator = operator
    }

    override fun toString(): String {
        // Prints with no spaces, e.g. "a==b".
        return "${getLeft()}${operator}${getRight()}"
    }

    override fun accumulate(value: Any, fieldName: String): Any {
        // value must be a Boolean, or the cast throws ClassCastException.
        return this.evaluateWith(value as Boolean, fieldName)
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        if (node is AndExpression || node is EmptyFlagNode) {
            return attachParent(node)
        } else {
            return attachLeft(node)
        }
    }

    override fun initial(): Boolean {
        // Both children must be ValueAccumulator instances, or the casts throw.
        checkBinary()
        val left = (getLeft() as ValueAccumulator<*>).initial()
        val right = (getRight() as ValueAccumulator<*>).initial()
        return when (operator) {
            Operator.EQUAL -> {
                // Numbers are compared as doubles, so Int 1 and Double 1.0 are equal.
                if (left is Number && right is Number) {
                    left.toDouble() == right.toDouble()
                } else if ((left?.javaClass ?: null) == (right?.javaClass ?: null)) {
                    left == right
                } else {
                    // Mixed types are compared as text, ignoring case
                    StringUtils.nullToEmpty(left).equals(StringUtils.nullToEmpty(right), true)
                }
            }
            Operator.UNEQUAL -> {
                if (left is Number && right is Number) {
                    left.toDouble() != right.toDouble()
                } else if ((left?.javaClass ?: null) == (right?.javaClass ?: null)) {
                    left != right
                } else {
                    // Values of mixed types are compared as their text, lowercased with
                    // Locale.CHINA.
                    StringUtils.nullToEmpty(left).lowercase(Locale.CHINA) != StringUtils.nullToEmpty(right).lowercase(Locale.CHINA)
                }
            }
            else -> {
                // Every other operator, for example ADD or BE, throws.
                throw UnsupportedOperationException(operator.toString())
            }
        }
    }

    fun evaluateWith(value: Boolean, key: String): Boolean {
        return initial()
    }
}
