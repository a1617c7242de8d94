/*
 * Builds a binary expression tree in which each node links to its parent and to a left and right
 * child. A parser grows the tree through combine(). attachLeft fills the child slots in order and
 * hands back a GroupNode so nesting continues inside it. attachParent places the node under a new
 * node, and attachRight splices a node into the right slot. countKey walks both subtrees.
 */
package app.bill

/**
 * 表达式树节点
 */
sealed class ExprNode<K, V>(@Suppress("UNUSED_PARAMETER") origin: Any? = null) : ValueAccumulator<V> {
    internal var parent: ExprNode<V, Any>? = null
    internal var left: ExprNode<Any, K>? = null
    internal var right: ExprNode<Any, K>? = null
    fun getParent() = parent
    fun getLeft() = left
    fun getRight() = right
    val rightOther get() = right
    fun thenBranch() = left
    fun elseBranch() = right

    /**
     * 添加子节点:先填左节点,再填右节点,两者都有时抛出异常
     * @return 新节点为GroupNode时返回新节点,否则返回当前节点
     */
    @Suppress("UNCHECKED_CAST")
    protected fun attachLeft(left: ExprNode<*, *>): ExprNode<*, *> {
        // Slots fill left first. A third child throws, since a node holds two at most.
        if (this.left == null) {
            this.left = left as ExprNode<Any, K>
            left.parent = this as ExprNode<K, Any>
            if (left is GroupNode)
                return left
        } else {
            if (right != null)
                throw IllegalArgumentException("表达式错误")
            right = left as ExprNode<Any, K>
            left.parent = this as ExprNode<K, Any>
            if (left is GroupNode)
                return left
        }
        return this
    }

    /**
     * 左右子节点都存在时返回true,否则抛出异常
     */
    fun checkBinary(): Boolean {
        if (getLeft() == null || getRight() == null)
            throw IllegalArgumentException("表达式错误")
        return true
    }

    /**
     * 与另一节点合并
     */
    abstract fun combine(across: ExprNode<*, *>): ExprNode<*, *>

    /**
     * 无父节点时挂到another下作为其左子节点,否则交由父节点合并
     */
    @Suppress("UNCHECKED_CAST")
    protected fun attachParent(another: ExprNode<*, *>): ExprNode<*, *> {
        // A parentless node becomes another's left child, and another becomes the node that gets
        // returned. Otherwise the parent decides via combine.
        if (getParent() == null) {
            require(another.getLeft() == null)
            parent = another as ExprNode<V, Any>
            another.left = this as ExprNode<Any, V>
        } else {
            return getParent()!!.combine(another)
        }
        return another
    }

    /**
     * 用another替换右子节点,原右子节点再与another合并
     * @param another 新的右子节点
     */
    @Suppress("UNCHECKED_CAST")
    protected fun attachRight(another: ExprNode<*, *>): ExprNode<*, *> {
        // The old right child is detached and then combined with its replacement, so it ends up
        // under the new node rather than being lost.
        val thisRight = getRight()
        thisRight ?: throw IllegalArgumentException("Required value was null.")
        right = another as ExprNode<Any, K>
        another.parent = this as ExprNode<K, Any>
        thisRight.parent = null
        return thisRight.combine(another)
    }

    fun setRight(right: ExprNode<Any, K>?) {
        this.right = right
    }

    /**
     * 左右子树中key出现次数之和
     */
    open fun countKey(keyName: String): Int {
        // Missing children count as 0.
        val leftCount = getLeft()?.countKey(keyName) ?: 0
        return leftCount + (getRight()?.countKey(keyName) ?: 0)
    }

    abstract override fun toString(): String
}
