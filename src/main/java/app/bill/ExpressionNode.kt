/*
 * Wraps a bracketed sub-expression as one node, forwarding evaluation and key lookups to a
 * FormulaParser built from its text.
 */
package app.bill

class ExpressionNode<T>(private val subExpress: String, convert: BillValueLookup,
                        private val openChar: Char, private val closeChar: Char) : ExprNode<T, T>() {

    private val delegate = FormulaParser<T>(subExpress, convert)

    override fun toString(): String = "$openChar$subExpress$closeChar"

    override fun initial(): T = delegate.initial()

    override fun accumulate(initial: T, key: String): T {
        return delegate.accumulate(initial, key)
    }

    override fun countKey(key: String) = delegate.variableIndex(key)

    /**
     * Throws IllegalArgumentException unless node has no left operand; node then takes this node
     * as its operand.
     */
    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        require(node.getLeft() == null)
        return node.combine(this)
    }

    val keys get() = delegate.getVariables()
}
