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

    // The list actions under the names the presenters call them (BillItemPresenter, BillPaymentBase):
    // a reset/reload of the rows re-reads them (hideLoading), a row added or selected is scrolled to
    // (showItemCount), a row changed is redrawn (onItemChanged).
    fun clearSelection() = hideLoading()
    fun refreshList() = hideLoading()
    fun reset() = hideLoading()
    fun select() = hideLoading()
    fun selectRow(position: Int) = showItemCount(position)
    fun scrollTo(position: Int) = showItemCount(position)
    fun refreshRow(position: Int) = onItemChanged(position)
    fun refreshItem(position: Int) = onItemChanged(position)
    fun markSelected(position: Int) = onItemChanged(position)
    fun reload() = refresh()
}
