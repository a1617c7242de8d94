/*
 * Presenter that registers itself with the master and goods views. When setMessage receives
 * orderdate, it also registers an addAfter callback on that billData key, and the callback calls
 * reloadDates.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.GoodsListView
import unnamed.MasterView

class OrderDatePresenter(activity: BillActivity, billData: BillOrder, masterView: MasterView, goodsList: GoodsListView) : BaseGoodsPresenter<Any, MasterView, GoodsListView>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

    override fun setMessage(key: String) {
        super.setMessage(key)
        if (key == "orderdate") {
            billData.addAfter<Any?>("orderdate") { _, _ ->
                reloadDates()

            }
        }
    }
}
