package app.bill

/**
 * Contract of a goods (detail) list of a bill, bound to a presenter of type P.
 */
interface BillController<P> : BillView3<BillItem, P> {
    fun isEditable(): Boolean

    fun hasChanges(): Boolean

    fun refresh()

    /**
     * Fills a new list with its default rows; false when there were none.
     */
    fun loadDefaults(): Boolean

    /**
     * Whether the bill's state still allows changing the list.
     */
    fun checkOrderState(): Boolean

    fun onItemDeleted(position: Int)

    fun onItemChanged(position: Int)
}
