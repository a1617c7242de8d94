package app.bill

/**
 * A goods-list panel of a bill, bound to a presenter of type P.
 */
interface DetailView<P> : BillController<P>
