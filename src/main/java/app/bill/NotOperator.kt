/*
 * Negates the boolean result of a single operand. The first combine stores the node as right. Once
 * rightOther is set, only EmptyFlagNode or AndExpression is hooked on through attachParent, and
 * any other node throws. initial applies toBoolean to right's result and inverts it.
 */
package app.bill

import app.util.toBoolean

/**
 * 非操作符节点（用于取反布尔值）
 */
internal class NotOperator : ExprNode<Any, Any?>() {
    override fun toString(): String {
        return "!" + right
    }

    override fun accumulate(value: Any?, key: String): Any? {
        // The cast throws unless value is a non-null Boolean, even though the result ignores it.
        return evaluateKey(value as Boolean, key)
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        if (this.rightOther == null) {
            @Suppress("UNCHECKED_CAST")
            this.right = node as ExprNode<Any, Any>
        } else {
            return if (node is EmptyFlagNode || node is AndExpression) {
                this.attachParent(node)
            } else {
                throw IllegalArgumentException("表达式错误")
            }
        }
        return this
    }

    override fun initial(): kotlin.Boolean? {
        require(right != null) { "表达式错误" }
        return !right!!.initial().toBoolean()
    }

    // 取反后的值与传入的值无关，直接重新求值
    fun evaluateKey(value: kotlin.Boolean, key: String): kotlin.Boolean? {
        return this.initial()
    }


}
