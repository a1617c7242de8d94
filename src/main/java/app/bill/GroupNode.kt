package app.bill

/**
 * A bracketed group that keeps taking nodes: the parser goes on inside it once it is attached
 * (see ExprNode.attachLeft). Its value is its content's.
 */
internal class GroupNode : ExprNode<Any, Any>(null) {

    override fun toString(): String = "(${getLeft()})"

    override fun initial(): Any = getLeft()!!.initial()

    override fun accumulate(target: Any, key: String): Any = getLeft()!!.accumulate(target, key)

    override fun combine(across: ExprNode<*, *>): ExprNode<*, *> = attachLeft(across)
}
