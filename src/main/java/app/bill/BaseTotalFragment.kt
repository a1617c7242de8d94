package app.bill

import app.databinding.FragmentDetailBinding

/**
 * Goods list page of a bill that shows the bill's totals under the list; the presenter is seen
 * as P.
 */
abstract class BaseTotalFragment<P> : BillDetailFragment3<P>() {

    /** The totals are shown in the page's own bottom bar. */
    protected val totalBinding: FragmentDetailBinding get() = binding

    /** Amounts are shown only with the amount permission. */
    protected fun canShowAmount(): Boolean = amountPermitted
}
