/*
 * An expression node holding a fixed string. It returns that text for both initial and accumulate,
 * prints it in single quotes, and fails if it ever has a left operand. Combining defers to the
 * other node, which must also have no left operand.
 */
package app.bill

internal class LiteralNode(private val data: String) : ExprNode<String, String>(null) {
    override fun initial(): String {
        require(left == null) { "表达式错误" }
        return data
    }

    override fun accumulate(value: String, key: String): String {
        return initial()
    }

    override fun toString(): String {
        return "'${initial()}'"
    }

    override fun combine(node: ExprNode<*, *>): ExprNode<*, *> {
        require(node.left == null)
        return node.combine(this)
    }
}
