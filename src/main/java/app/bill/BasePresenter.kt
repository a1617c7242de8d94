package app.bill

import android.os.Bundle
import java.math.BigDecimal

/**
 * Presenter of a bill screen: loads, resets, submits, shares and prints the bill, follows changes
 * of its items and cash, and hands out the tab views (0 = master form, i = goods list i - 1).
 */
interface BasePresenter<G> : BillPresenter5<G> {
    fun removeItem(item: G, index: Int): Boolean

    fun onDataUpdated()

    fun onCashChanged(money: BigDecimal)

    fun getSource(): BillSource

    fun onItemChanged(change: MapExprNode?, index: Int)

    fun onSubmit(submit: Boolean)

    fun onShare()

    fun refreshOrderNo()

    fun onResultFromActivity(which: Int, requestCode: Int, resultCode: Int, extraData: Bundle): Boolean

    fun getTabView(i: Int): BaseView<*, BasePresenter<G>>

    fun setBillData(data: BillOrder)

    fun onPrintRequest()

    fun bindField(key: String)
}
