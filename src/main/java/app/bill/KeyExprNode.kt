/*
 * Leaf expression node that reads one bill value by key and row index, and counts matches of its
 * key.
 */
package app.bill

internal class KeyExprNode<T>(private val key: String, private val index: Int, private val convert: BillValueLookup) : ExprNode<T, T>(null) {
    override fun toString() = "[$key](${initial()})"

    @Suppress("UNCHECKED_CAST")
    override fun initial(): T = if (left == null) convert.lookup(key, index) as T else throw IllegalArgumentException("表达式错误")
    /**
     * A matching name passes the running value through; any other name re-reads the looked-up
     * value.
     */
    override fun accumulate(left: T, name: String): T = if (name == key) left else initial()!!
    override fun countKey(name: String) = if (name == key) 1 else 0
    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        require(node.left == null)
        return node.combine(this)
    }
}
