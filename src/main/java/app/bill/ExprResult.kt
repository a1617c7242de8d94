package app.bill

/**
 * The result type produced by ExpressionVisitor.
 */
interface ExprResult : BaseUpdater {
    /** A FIFO/LIFO line changed: its cost is priced again. */
    fun updateFifoItem(item: BillItem, index: Int)

    /** Drops the lines of list [index] that [filter] selects (the rows taken from a source bill). */
    fun removeDetails(index: Int, filter: (BillEntry) -> Boolean) = filterBy(index, filter)
}
