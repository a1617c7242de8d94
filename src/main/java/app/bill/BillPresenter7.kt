/*
 * Goods presenter over a bill activity, order, master view and goods list, which registers itself
 * as presenter of both views when constructed.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity

import unnamed.GoodsList
import unnamed.MasterView2

class BillPresenter7(
    activity: BillActivity,
    billData: BillOrder,
    masterView: MasterView2,
    goodsList: GoodsList,
) : BaseGoodsPresenter<Any, MasterView2, GoodsList>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this)
        goodsList.setPresenter(this)
    }

}
