package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.GoodsListView
import unnamed.MasterView

/**
 * Adds nothing to the base presenter beyond registering itself with the master and goods views.
 */
class SimpleBillPresenter(
        activity: BillActivity,
        billData: BillOrder,
        masterView: MasterView,
        goodsList: GoodsListView) : BaseGoodsPresenter<Any, MasterView, GoodsListView>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

}
