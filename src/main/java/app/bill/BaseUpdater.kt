package app.bill

/**
 * What a bill view calls back on its presenter. The presenters implement it, and the views receive
 * them typed as one of its sub-interfaces (BillObserver, AmountCallback, ExprResult, BillRecord,
 * PageIndexed, BillContract).
 */
interface BaseUpdater : BillPresenter5<BillItem>
