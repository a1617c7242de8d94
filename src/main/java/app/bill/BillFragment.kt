package app.bill

/**
 * Master (header) form of a bill whose lines are BillItems: the generic base of the bill header
 * screens. The presenter is handed over as the bill presenter and seen by the form as P.
 */
abstract class BillFragment<P> : BaseBillFragment<BillItem, BillPresenter5<BillItem>>() {

    @Suppress("UNCHECKED_CAST")
    protected val presenter: P
        get() = basePres as P
}
