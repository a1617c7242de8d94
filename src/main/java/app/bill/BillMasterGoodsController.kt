/*
 * Wires a master view and a goods list to one presenter. Both views receive this controller in
 * init, and refresh runs the base refresh before clearing the form binder after departid.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BillActivity
import unnamed.GoodsListView2
import unnamed.MasterView3

class BillMasterGoodsController(
    activity: BillActivity,
    billData: Bill,
    masterView: MasterView3,
    goodsList: GoodsListView2
) : BaseGoodsPresenter<Any, MasterView3, GoodsListView2>(activity, billData, masterView, goodsList) {

    init {
        masterView.setPresenter(this);
        goodsList.setPresenter(this);
    }

    override fun onDataChanged(data: OrderInfo, hasExtraData: Boolean) {
        super.onDataChanged(data, hasExtraData);
    }

    override fun refresh() {
        super.refresh();
        formBinder.clearAfter("departid")
    }
}
