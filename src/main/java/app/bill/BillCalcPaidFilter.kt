package app.bill

/** groupId 非负、未标记且 refCount 不大于 0 */
internal object BillCalcPaidFilter : kotlin.jvm.functions.Function1<BillItem, Boolean> {
    /**
     * A groupId of 0 passes, as does a refCount of exactly 0.
     */
    override fun invoke(p1: BillItem): Boolean = p1.groupId >= 0 && !p1.isFlagged && p1.refCount <= 0

    /** This filter as a function, under the name BillItemPresenter uses for the lines a discount applies to. */
    val discountableFilter: (BillItem) -> Boolean get() = { invoke(it) }
}
