/*
 * Evaluates a binary arithmetic node and can also solve it backwards for one variable. combine
 * grows the tree: operand-like nodes go through reorder, which compares precedence to decide where
 * the newcomer is hooked, LiteralNode is accepted only under ADD, and comparison nodes take this
 * node in through their own combine. initial computes in BigDecimal, while accumulate undoes the
 * operator against the known side and passes the remainder down the side holding the key.
 */
package app.bill

import app.util.toBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 算术运算节点 - 统一处理加减乘除等算术运算
 */
internal class ArithmeticNode : ExprNode<Any, Any> {
    /**
     * Selects the branch taken in initial and accumulate and supplies the precedence that reorder
     * compares; any operator other than the four handled makes both of them throw.
     */
    private val operator: Operator

    constructor(operator: Operator) : super() {
        this.operator = operator
    }

    /**
     * 重新排列节点以确保正确的优先级顺序
     */
    private fun reorder(node: ExprNode<*, *>?): ExprNode<*, *> {
        // 如果新节点也是算术节点，根据优先级决定挂接方式
        return if (node is ArithmeticNode) {
            // An incoming node with lower or equal precedence goes to attachParent and a higher
            // one to attachRight; non-arithmetic nodes go to attachLeft, and null fails at the !!.
            if (node.operator.precedence <= this.operator.precedence) this.attachParent(node)
            else this.attachRight(node)
        } else {
            this.attachLeft(node!!)
        }
    }

    override fun toString(): String {
        return left.toString() +
                this.operator +
                this.right
    }


    override fun initial(): Any {
        checkBinary()
        val left = this.left!!.initial()
        val right = this.right!!.initial()

        return when (this.operator) {
            Operator.ADD -> {
                // The addition is numeric if either side is a Number. Only when neither side is a
                // Number are the values joined as text, so "a" and "b" give "ab".
                if (left is Number || right is Number) {
                    val l = left.toBigDecimal()
                    val r = right.toBigDecimal()
                    l.add(r)
                } else {
                    "" + left + this.right!!.initial()
                }
            }

            Operator.MINUS -> {
                val l = left.toBigDecimal()
                val r = right.toBigDecimal()
                l.subtract(r)
            }

            Operator.MULTI -> {
                val l = left.toBigDecimal()
                val r = right.toBigDecimal()
                l.multiply(r)
            }

            Operator.DIV -> {
                val l = left.toBigDecimal()
                val r = right.toBigDecimal()
                // The quotient keeps eight decimal places, rounded half up, so 2 / 3 gives
                // 0.66666667. A zero divisor makes BigDecimal.divide throw ArithmeticException.
                l.divide(r, 8, RoundingMode.HALF_UP)
            }

            else -> {
                throw UnsupportedOperationException(operator.toString())
            }
        }
    }

    override fun accumulate(value: Any, key: String): Any {
        checkBinary()
        val countKey = left!!.countKey(key) + right!!.countKey(key)
        require(countKey == 1) { "存在0个或多个变量" + key }
        // 变量在左边时，用右边的值反推，反之亦然
        val judge: Int = left!!.countKey(key)
        val valueDecimal = value.toBigDecimal()
        val solvedValue = if (judge == 1) {
            right
        } else {
            left
        }
        val fixed = solvedValue!!.initial().toBigDecimal()
        val realValue: BigDecimal

        // With value 10 and fixed 4, the inverses give these results: x + 4 or 4 + x gives 6, x -
        // 4 gives 14, 4 - x gives -6, x * 4 gives 2.5 at scale 8, x / 4 gives 40, and 4 / x gives
        // 0.4.
        when (this.operator) {
            Operator.ADD -> {
                realValue = valueDecimal.subtract(fixed)
            }

            Operator.MINUS -> {
                realValue = if (judge == 1) {
                    valueDecimal.add(fixed)
                } else {
                    fixed.subtract(valueDecimal)
                }
            }

            Operator.MULTI -> {
                realValue = valueDecimal.divide(
                    fixed.toBigDecimal(),
                    8,
                    RoundingMode.HALF_UP
                )
            }

            Operator.DIV -> {
                realValue = if (judge == 1) {
                    valueDecimal.multiply(fixed)
                } else {
                    fixed.divide(
                        valueDecimal,
                        8,
                        RoundingMode.HALF_UP
                    )
                }
            }

            else -> throw UnsupportedOperationException(operator.toString())
        }

        return if (judge == 1) {
            // Recursing into the child that holds the key peels off one operator per level of
            // nesting.
            left!!.accumulate(realValue, key)
        } else {
            right!!.accumulate(realValue, key)
        }
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        return if (node is ExpressionNode
            || node is ValueNode
            || node is KeyExprNode
            || node is ArithmeticNode
            || node is ConditionalNode
            || node is NotOperator
        ) {
            reorder(node)
        } else if (node is LiteralNode) {
            when (this.operator) {
                Operator.ADD -> reorder(node)
                else -> throw IllegalArgumentException("字符串不支持" + this.operator + "操作")
            }
        } else if (node is ComparisonNode || node is ComparisonNode2) {
            node.combine(
                this
            )
        } else {
            throw IllegalArgumentException("不支持算术操作" + node)
        }
    }
}
