package app.bill

/**
 * Goods list of the stocktake-collection bill (BillDetailPresenter, type 1002).
 */
interface BillItemSource : BillController<BillContract> {
    /**
     * True while the list has no rows.
     */
    fun isEmpty(): Boolean
}
