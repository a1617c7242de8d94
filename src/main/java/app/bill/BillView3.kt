/*
 * Bill view adding item count, amounts and loading-indicator display calls.
 */
package app.bill

import entry.BillAmounts

interface BillView3<G, P> : BillView<G, P> {

    fun showItemCount(count: Int)
    fun showLoading()
    fun showAmounts(amounts: BillAmounts)
    fun hideLoading()

}
