package app.bill

import entry.BillShownItem

/**
 * Contract of a bill's master (header) form as the presenter sees it: the shown fields, their
 * editability, the value lookup of formulas and the files attached to the bill.
 */
interface BaseContract<G, P> : BillView4<G, P> {
    fun getValueLookup(): BillValueLookup

    fun isItemEditable(showItem: BillShownItem): Boolean

    fun isEditable(): Boolean

    fun getKeys(): List<String>

    fun getLabels(): Array<String>

    fun onRefresh()

    /**
     * The presenter side of a master form.
     */
    interface Presenter<G, P> : BillPresenter5<G>
}
