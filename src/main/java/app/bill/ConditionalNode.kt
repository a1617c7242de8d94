/*
 * If/else expression node. The first node combined in becomes the condition, and later ones go to
 * attachLeft. Each initial or accumulate call picks the then or else branch by the condition's
 * initial value.
 */
package app.bill

class ConditionalNode<R>() : ExprNode<R, R>(null) {

    private var condition: ExprNode<Any?, Boolean>? = null

    override fun toString(): String {
        val conditionRet = condition
        val thenRet = thenBranch()
        val elseRet = elseBranch()
        return """
        if(${conditionRet})
        $thenRet
        else ${elseRet}
    """.trimIndent()
    }

    override fun initial(): R {
        evaluateCondition()
        // Only an exact true selects the then branch; a null condition or false selects else. If
        // the chosen branch is missing, !! throws.
        return if (condition?.initial() == true) {
            thenBranch()!!.initial()
        } else {
            elseBranch()!!.initial()
        }
    }

    override fun accumulate(acc: R, key: String): R {
        evaluateCondition()
        return if (condition?.initial() == true) {
            thenBranch()!!.accumulate(acc, key)
        } else {
            elseBranch()!!.accumulate(acc, key)
        }
    }

    /**
     * The condition needs no preparing: a missing condition counts as false (see initial).
     */
    private fun evaluateCondition() = Unit

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        // Only ExpressionNode or ConditionalNode may be combined; anything else throws
        // IllegalArgumentException with the message shown.
        require(node is ExpressionNode || node is ConditionalNode<*>) { "表达式错误" }

        return if (condition == null) {
            @Suppress("UNCHECKED_CAST")
            condition = node as ExprNode<Any?, Boolean>
            this
        } else {
            attachLeft(node)
        }
    }

}
